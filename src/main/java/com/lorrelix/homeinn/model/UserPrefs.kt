/*
 * Serializable preferences record; all fields except splash_codes and must_pay are nullable and
 * start as null.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class UserPrefs : Serializable {
    var splash_codes: String = ""
    var favor_brand: String? = null
    var favor_sort: String? = null
    var favor_rts: Array<String>? = null
    var auth_token: String? = null
    var must_pay: Boolean = false
    var login_msg: String? = null
}
