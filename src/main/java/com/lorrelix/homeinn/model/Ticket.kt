/*
 * Serializable ticket record with a selection flag, identity fields, an integer price and date
 * strings that are stored without parsing.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Ticket : Serializable {
    // 表达能否选择
    var isSel: Boolean = false
    var ticket_name: String = ""
    var ticket_no: String = ""
    var price: Int = 0
    var name: String = ""
    var start_date: String = ""
    var end_date: String = ""
    var use_date: String = ""
    var type_number:String = ""
}
