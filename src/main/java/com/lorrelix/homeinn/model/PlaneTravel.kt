/*
 * Travel record of strings: title, times, stations, duration and city code, all empty by default.
 */
package com.lorrelix.homeinn.model

data class PlaneTravel(
        var id: String = "",
        var title: String = "",
        var start_time: String = "",
        var end_time: String = "",
        var departure_station: String = "",
        var destination_station: String = "",
        var duration: String = "",
        var city_code: String = ""
)
