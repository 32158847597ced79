/*
 * Serializable wrapper holding BankCard entries in uns, an empty array by default.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class BankCardList : Serializable {
    var uns: Array<BankCard> = arrayOf()
}
