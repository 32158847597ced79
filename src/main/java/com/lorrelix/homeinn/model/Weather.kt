/*
 * Mutable data class for one weather entry, with every field a string defaulting to empty.
 */
package com.lorrelix.homeinn.model

data class Weather(
    var city: String = "",
    var desp: String = "",
    var temp: String = "",
    var range: String = "",
    var date: String = "",
    var day: String = "",
)
