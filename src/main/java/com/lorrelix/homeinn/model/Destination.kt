/*
 * Serializable destination holding a name, an image and a nullable array of Strategy entries.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Destination: Serializable {

    var name = ""
    var image = ""
    var strategies : Array<Strategy>? = emptyArray()

    class Strategy: Serializable {
        var id = ""
        var name = ""
        var image = ""
        var desp = ""
        var days = ""
        var created_at = ""
    }

}
