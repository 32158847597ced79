/*
 * Plain order record, not Serializable unlike the booking and member records; every field is
 * mutable and starts at zero, false or empty.
 */
package com.lorrelix.homeinn.model

class OrderInfo {

    /**
     * Stays null until assigned, unlike the other fields.
     */
    var room_codes: Array<String>? = null

    var is_external: Boolean = false
    var lat: Double = 0.0
    var lng: Double = 0.0
    var score: Int = 0
    var total_price: Int = 0
    var city_name: String = ""
    var date: String = ""
    var order_code: String = ""
    var hotel_name: String = ""
    var room_name: String = ""
    var tel: String = ""
    var address: String = ""

    var start_date: String = ""
    var end_date: String = ""
    var order_status: String = ""
    var service_status: String = ""
    var select_tip: String = ""

    var amount: Int = 0

    var flag: Int = 0
}
