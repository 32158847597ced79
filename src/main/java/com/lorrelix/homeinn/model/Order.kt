/*
 * Holds one order record; all numbers default to 0 and all text to empty strings.
 */
package com.lorrelix.homeinn.model

class Order {
    var num = 0
    var status = ""
    var order_no = ""
    var express_fee = 0
    var value = 0
    var card_attr = ""
    var total_amt = 0
    var use_status = ""
    var date = ""
    var invoice = ""
    var exp_date = ""
}
