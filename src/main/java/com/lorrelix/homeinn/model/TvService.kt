/*
 * Pairs a title with a TravelService array; data-class equality compares that array by reference,
 * not by contents.
 */
package com.lorrelix.homeinn.model

data class TvService(
        var title: String = "",
        var data: Array<TravelService>
)
