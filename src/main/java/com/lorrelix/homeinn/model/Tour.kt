/*
 * Serializable tour plan: a Tour holds TourAgenda entries, each with AgendaItem entries and
 * AgendaHotel suggestions. Each item holds AgendaContent entries, and each of those has a Place.
 * The array fields are nullable but start empty.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Tour : Serializable {

    var days = 0
    var id = 0
    var scenics_num = 0
    var name = ""
    var desp = ""
    var image = ""
    var created_at = ""

    var agendas : Array<TourAgenda>? = arrayOf()

    class TourAgenda : Serializable {
        var id = 0
        var name = ""

        var data  : Array<AgendaItem>? = emptyArray()

        var rec_hotels: Array<AgendaHotel>? = emptyArray()
    }

    class AgendaItem : Serializable {
        var time = ""
        var name = ""
        var duration = ""
        var content : Array<AgendaContent>? = emptyArray()
    }

    class AgendaContent : Serializable {
        var content = ""
        var type = ""
        var bj : Place = Place()

        /**
         * Inner class, so each Place keeps a reference to its AgendaContent, which serialization
         * writes along with it.
         */
        inner class Place : Serializable {
            var height = 0
            var lat = 0.0
            var lng = 0.0
            var width = 0
            var name = ""
            var type = ""
            var address = ""
        }
    }

    class AgendaHotel : Serializable {
        var agenda_id = 0

        var id = 0
        var code = ""
        var name = ""
        var reason = ""
        /**
         * A String here, unlike the Int price on RecommendedHotel.
         */
        var price = ""
        var photo = ""
    }
}
