/*
 * Serializable order record that bundles hotel details, stay dates, coordinates, status flags,
 * room codes, a checkout link, weather and a list of services. Every field is mutable, and most
 * are nullable.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Order3 : Serializable {
    var address: String? = null
    var amount: Int = 0
    var brand: String? = null
    var check_out: Link? = null
    var end_date: String? = null
    var hotel_code: String? = null
    var hotel_name: String? = null
    /**
     * Both coordinates stay at 0.0 until they are set.
     */
    var lat: Double = 0.toDouble()
    var lng: Double = 0.toDouble()
    var order_code: String? = null
    var order_status: String? = null
    var room_codes: Array<String>? = null //room code
    var room_name: String? = null
    var service_status: String? = null
    var show_room_control: Boolean = false
    var start_date: String? = null
    var tel: String? = null
    var weather: Weather? = null          //single
    var services = arrayOf<OrderService>()

    var weathers: Array<Weather>? = null  //array

    /**
     * Link and Weather are inner classes, so each instance holds its enclosing Order3, and Java
     * serialization writes that order along with it.
     */
    inner class Link : Serializable{
        var android_url: String? = null
        var redirect_type: String? = null
    }

    inner class Weather : Serializable{
        var city: String? = null
        var desp: String? = null
        var temp: Int = 0
        var range = ""
        var date = ""
        var day = ""
    }

    /**
     * OrderService is nested, not inner, so it can be created and serialized without an Order3.
     */
    class OrderService : Serializable{
        var name = ""
        var code = ""
        var android_url: String? = null
        var redirect_type: String? = null
        var message = 0
        var icon: String? = null
    }
}
