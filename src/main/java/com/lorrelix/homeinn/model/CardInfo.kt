/*
 * Plain mutable holder for one card's number, value, amount, attribute and date.
 */
package com.lorrelix.homeinn.model

class CardInfo {

    var card_no: String = ""
    var value: Int = 0
    var amt: Int = 0
    var card_attr: String = ""
    var date: String = ""

}
