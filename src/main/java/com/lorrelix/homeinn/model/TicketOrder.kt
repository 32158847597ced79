/*
 * Serializable ticket order holding the counts, the ticket type, the entry date, the contact and
 * ID details, the phone, the title, the address and the selected tickets.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class TicketOrder : Serializable {
    var counts: Int = 0
    var tickets_type: String = ""
    // 入园日期
    var enter_date: String = ""
    // 订购联系人
    var name: String = ""
    // 证件号码
    var id: String = ""
    /**
     * Maps keys of any type to Int counts, so lookups rely on each key's equals and hashCode.
     */
    var selTicket = hashMapOf<Any, Int>()
    var phone: String = ""
    var title: String = ""
    var addr: String = ""
    // 类型
    var day_type: String? = null
}
