/*
 * Wraps a hotel array, empty by default, as a single Serializable object.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class HotelList : Serializable {
    var hotel: Array<Hotel> = arrayOf()
}
