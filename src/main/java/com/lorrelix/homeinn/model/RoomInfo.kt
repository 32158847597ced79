/*
 * Holds one room type's data as mutable properties. Its prices, sale offers, rules, tags and score
 * are inner Serializable classes, and each of their instances keeps a reference to an outer
 * RoomInfo.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class RoomInfo:Serializable {



    var amount=0
    var lowest_price=0
    var std_price=0
    var room_type=""
    var room_name=""
    var photo=""
    var photo_big=""
    var desc=""
    var price=arrayOf<RoomPrice>()
    var sale=arrayOf<RoomSale>()
    /**
     * Created in the initializer, so this RoomScore is bound to the same RoomInfo and starts out
     * non-null.
     */
    var score= RoomScore()
    var tags: Array<String>? = arrayOf()
    var tags_with_colour: Array<RoomTag>? = arrayOf()

    inner class RoomPrice:Serializable{
        var price=0
        var account_level=-1
        var desp=""
    }

    inner class RoomSale:Serializable{
        var name:String?=null
        var code:String?=null
        var price=0
        var score=0
        var amount=0
        /**
         * RoomRules is an inner class of RoomInfo, not of RoomSale, so this call binds it to the
         * RoomInfo that encloses this RoomSale.
         */
        var rules: RoomRules? = RoomRules()
        var tags: Array<String>? = null
        var tags_with_colour: Array<RoomTag>?= arrayOf()
        var price_desc: Array<String>? = arrayOf()
        var enable = false
        var reason: String? = ""

    }

    inner class RoomRules:Serializable{
       var guarantee = false
        var must_pay= false
        var need_score = 0
    }

    inner class RoomTag : Serializable {
        var content: String? = ""
        var colour: String? = ""
    }

    inner class RoomScore : Serializable {
        var score=0
        var mount=0
        var name:String?=null
    }
}
