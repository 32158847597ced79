package com.lorrelix.homeinn.model

import java.io.Serializable

/**
 * One agenda of a travel strategy: its stops by time of day, the places at each stop and the
 * hotels recommended nearby.
 */
class AgendasDetail : Serializable {
    var id = ""
    var name = ""
    var image = ""
    var agend_name = ""
    var created_at = ""
    var content: Array<AgendasContent>? = emptyArray()
    var rec_hotels: Array<Hotel>? = emptyArray()

    class AgendasContent : Serializable {
        /** "HH:mm" */
        var time: String? = ""
        var name = ""
        var duration: String? = ""
        var content: Array<Content>? = emptyArray()
    }

    class Content : Serializable {
        var content = ""
        var bj: Place? = null
    }

    class Place : Serializable {
        var lat = 0.0
        var lng = 0.0
        var name = ""
        var address = ""
        /** "shopping", "scenic", "dining" or "common" */
        var type = ""
    }

    class Hotel : Serializable {
        var code = ""
        var name = ""
        var photo = ""
        var reason = ""
        var price = ""
    }
}
