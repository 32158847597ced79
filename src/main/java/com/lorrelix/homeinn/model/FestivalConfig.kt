/*
 * Serializable configuration that pairs a version string with a list of festivals, each carrying
 * an array of names and a date string.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class FestivalConfig : Serializable {

    var version: String = ""
    var festivals: List<Festival> = ArrayList()

    class Festival : Serializable {
        var name = arrayOf<String>()
        var date: String = ""
    }

}
