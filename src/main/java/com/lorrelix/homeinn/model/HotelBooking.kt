/*
 * Serializable booking record of coordinates, a float sum_avg and string fields, all non-null
 * types starting at zero or an empty string.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class HotelBooking : Serializable {
    var lat: Double = 0.0
    var lng: Double = 0.0
    var sum_avg: Float = 0.0f

    /**
     * arr_date and dep_date are plain strings, and no date format is enforced here.
     */
    var arr_date: String = ""

    var dep_date: String = ""
    var hotel_code: String = ""
    var hotel_name: String = ""
    var room_type: String = ""
    var booking_no: String = ""
    var photo: String = ""
    var tel: String = ""
    var brand: String = ""
    var address: String = ""
    var region_name: String = ""
    var content: String = ""
}
