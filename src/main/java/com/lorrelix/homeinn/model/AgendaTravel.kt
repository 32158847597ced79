/*
 * Mutable data class for one travel agenda entry, with empty-string defaults.
 */
package com.lorrelix.homeinn.model

data class AgendaTravel(
    var city_code: String = "",
    var id: String = "",
    var name: String = "",
    var desp: String = "",
    var image: String = "",
)
