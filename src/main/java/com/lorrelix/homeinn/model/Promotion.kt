/*
 * Promotion record whose fields, including its dates and redirect target, are plain strings
 * defaulting to empty.
 */
package com.lorrelix.homeinn.model

class Promotion {
    var title = ""
    var new_photo_big = ""
    var open_date = ""
    var close_date = ""
    var activity = ""
    var android_url = ""
    var redirect_type = ""
    var code = ""
}
