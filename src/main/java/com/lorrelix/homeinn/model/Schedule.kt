/*
 * Data classes for a trip entry with id, dates and kind, and its Transport leg. Both override
 * toString with fixed labels, while equality and copy come from the data class.
 */
package com.lorrelix.homeinn.model

/**
 * bj has no default value, so Kotlin generates no no-argument constructor, and every Schedule
 * needs a Transport.
 */
data class Schedule (
        var id: String = "",
        var trip_date: String = "",
        var formated_trip_date: String = "",
        var kind: String = "",
        var bj: Transport) {

    /**
     * bj is printed through Transport.toString, so its BJ(...) text appears nested inside.
     */
    override fun toString(): String {
        return "Shedule(id=$id, trip_date=$trip_date, formated_trip_date=$formated_trip_date, kind=$kind, bj=$bj)"
    }

    data class Transport(
            var title: String = "",
            var start_time: String = "",
            var end_time: String = "",
            var departure_station: String = "",
            var destination_station: String = "",
            var duration: String = "",

            var city_code: String = "") {

        override fun toString(): String {
            return "BJ(title=$title, start_time=$start_time, end_time=$end_time, departure_station=$departure_station, destination_station=$destination_station, duration=$duration, city_code=$city_code)"
        }
    }
}
