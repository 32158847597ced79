/*
 * Holds one itinerary entry of an order: stay dates, price, hotel and room, location and order
 * status, plus nested blocks for room control, guest rights and check-out redirect. Each nested
 * class also implements Serializable, which Java serialization of the whole object graph requires.
 * room_codes, room_control and rights have no defaults, so every constructor call must supply
 * them.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

/**
 * 我的行程
 */

data class HotelTravel(var trip_date:String = "",var city_code: String = "", var total_price: Int = 0, var order_code: String = "",
                            var amount: Int = 0, var hotel_name: String = "", var hotel_code: String = ""
                       ,var room_name:String = "",var start_date:String = "",var end_date: String = ""
                       ,var flag: Int = 0,var order_status: String = "", var room_codes: Array<String>?
                       , var service_status: String = "", var city_name: String = "", var date: String = ""
                       , var room_control: Control
                       , var lat: Double = 0.0, var lng: Double = 0.0,var address: String = ""
                       , var rights: Right
                       , var formated_time: String = "", var show_room_control: Boolean = false
                       , var check_out: Checkout? = null):Serializable{

    /**
     * Both fields default to null, so readers must null-check before following the check-out
     * redirect.
     */
    data class Checkout(var android_url: String? = null,var redirect_type: String? = null):Serializable

    /**
     * Each field defaults to an empty string rather than null.
     */
    data class Right(var name: String = "", var breakfast: String = "", var check_out_time: String = "", var score_speed: String = ""):Serializable

    /**
     * Strings default to empty, while url and about are nullable, so only those two need null
     * checks.
     */
    data class Control(var get_ticket_time: String = "", var get_ticket_place: String = ""
                       , var ways: String = "", var desc: String = "", var enter_limit: String = ""
                       , var limit_time: String = "", var code: String = "", var name: String = ""
                       , var icon: String = "", var redirect_type: String = "",var android_url: String = ""
                       , var message: String = "", var url: Url? = null, var about: String? = null):Serializable
    /**
     * Has the same fields as Checkout but is a distinct type, referenced here only by Control.url.
     */
    data class Url(var android_url: String? = null,var redirect_type: String? = null):Serializable
}
