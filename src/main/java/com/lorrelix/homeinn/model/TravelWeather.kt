/*
 * Data class of five strings, each defaulting to empty, with generated equality.
 */
package com.lorrelix.homeinn.model

data class TravelWeather(
        var date: String = "",
        var range: String = "",
        var desp: String = "",
        var day: String = "",
        var city_name: String = ""
)
