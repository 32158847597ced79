/*
 * Place name, address and coordinates; unset fields default empty or zero.
 */
package com.lorrelix.homeinn.model

data class POIResult(
        var name: String = "",
        var address: String = "",
        var lat: Double = 0.0,
        var lng: Double = 0.0
)
