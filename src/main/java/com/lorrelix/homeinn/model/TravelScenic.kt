/*
 * Titled group of Scenic items; the generated equals and hashCode compare the array by reference.
 */
package com.lorrelix.homeinn.model

data class TravelScenic (
    var title: String = "",
    var scenics: Array<Scenic>
)
