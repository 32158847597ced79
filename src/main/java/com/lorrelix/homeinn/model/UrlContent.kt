/*
 * Holds an Android URL and content text, both mutable and initially empty.
 */
package com.lorrelix.homeinn.model

class UrlContent {

    var android_url: String = ""
    var content: String = ""
}
