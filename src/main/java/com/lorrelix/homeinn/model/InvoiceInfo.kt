/*
 * Serializable invoice record so it can be passed between screens; each field starts as false,
 * zero or empty.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class InvoiceInfo: Serializable {
    // 是否是默认发票信息
    var is_defaut: Boolean = false
    var type: Int = 0
    var invoice_id: String = ""
    // 发票抬头
    var invoice_head: String = ""
    var tax_code: String = ""
    var bank_name: String = ""
    var bank_acc: String = ""
    // 地址
    var address: String = ""
    var mobile: String = ""
}
