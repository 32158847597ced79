/*
 * Mutable invoice details: type, recipient contact, address parts, tax code and heading, with
 * preset express type and content defaults.
 */
package com.lorrelix.homeinn.model

class InvoiceInfo2 {
    var invoice_type: Int = 0
    var name = ""
    var mobile = ""
    var address = ""
    var tax_code = ""
    var district = ""
    var city = ""
    var province = ""
    var zip_code = ""
    var invoice_head = ""
    var express_type = "01"
    var invoice_content = "储值"

}
