/*
 * Wraps an array of orders, empty by default, as a Serializable object.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class OrderList : Serializable {
    var list: Array<Order> = emptyArray()
}
