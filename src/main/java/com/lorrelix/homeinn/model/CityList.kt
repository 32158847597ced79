/*
 * Versioned list of City2 entries; cities stays null until it is assigned.
 */
package com.lorrelix.homeinn.model

class CityList {
    var version = ""
    var cities: List<City2>? = null
}
