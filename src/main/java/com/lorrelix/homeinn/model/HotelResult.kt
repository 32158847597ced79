/*
 * Data class for one hotel search hit; every property has a default, so it can be built without
 * arguments.
 */
package com.lorrelix.homeinn.model

data class HotelResult(
    var name: String = "",
    var hotel_code: String = "",
    var address: String = "",
    var brand: String = "",
    var city_name: String = "",
    var region_name: String = "",
    var lat: Double = 0.0,
    var lng: Double = 0.0
)
