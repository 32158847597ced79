/*
 * Serializable card record; only icon may be null, though it starts as an empty string.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class BankCard : Serializable {
    var BankName: String = ""
    var BankNo: String = ""
    var phone: String = ""
    var color: String = ""
    var icon: String? = ""
}
