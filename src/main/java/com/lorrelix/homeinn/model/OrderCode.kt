/*
 * Holds a single order code string, empty until set.
 */
package com.lorrelix.homeinn.model

class OrderCode {
    var order_code: String = ""
}
