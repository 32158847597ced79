/*
 * Mutable data class for one train trip; its times and duration are kept as plain strings rather
 * than parsed values.
 */
package com.lorrelix.homeinn.model

data class  TrainTravel (
    public var id: String = "",
    public var title: String = "",
    public var start_time: String = "",
    public var end_time: String = "",
    public var departure_station: String = "",
    public var destination_station: String = "",
    public var duration: String = "",
    public var city_code: String = ""
)
