/*
 * Serializable bill entry; every field is mutable and has a default, with title starting as null.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class BillRecord: Serializable {

    var date = ""
    var name = ""
    var value = 0
    var log_seq = ""
    var can_invoice = false
    var invoice_flag = false
    var title: String? = null

}
