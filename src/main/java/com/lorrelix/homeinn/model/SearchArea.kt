/*
 * Holds three nullable arrays of named places, for regions, subways and landmarks.
 */
package com.lorrelix.homeinn.model

class SearchArea {
    var regions: Array<Place>? = null
    var subways: Array<Place>? = null
    var landmarks: Array<Place>? = null

    class Place {
        var name = ""
    }
}
