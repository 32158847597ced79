/*
 * Holds one hotel record with its nested tag list; it is Serializable, and every field has a
 * non-null default except the two arrays.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Hotel : Serializable {
    var code = ""
    var hotel_code = ""
    var name = ""
    var tel = ""
    var address = ""
    var photo = ""
    var region_name = ""
    var business_area = ""
    var price = 0
    var new_hotel = false
    var hot = false
    var brand = ""
    var star_level = ""
    var enable = false
    var lat = 0.0
    var lng = 0.0
    var sum_avg = -1f
    var ready = false
    var tags: Array<String>? = emptyArray()
    var tags_with_colour: Array<HotelTag>? = emptyArray()
    var comments_num = 0  // 总评论数

    /**
     * Being inner, each HotelTag keeps a reference to its enclosing Hotel and can only be created
     * through a Hotel instance.
     */
    inner class HotelTag : Serializable {
        var content: String? = ""
        var colour: String? = ""
    }
}
