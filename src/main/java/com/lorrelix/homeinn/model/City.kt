/*
 * Serializable city entry holding four string fields, each defaulting to empty.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class City: Serializable {

    var name = ""
    var pinyin = ""
    var code = ""
    var image = ""

}
