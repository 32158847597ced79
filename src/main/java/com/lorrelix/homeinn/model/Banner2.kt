/*
 * Holds one banner record as mutable properties, Serializable so it can be passed whole; code and
 * city_codes default to empty strings, the rest to null.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Banner2 : Serializable {
    var title: String? = null
    var code: String = ""
    var hotel_codes: String? = null
    var start_date: String? = null
    var end_date: String? = null
    var city_codes: String = ""
    var image: String? = null
    var android_url: String? = null
    var redirect_type: String? = null
    var detail: String? = null
    var new_photo: String? = null
}
