/*
 * Serializable order holding price totals, an order code, a status, a product list and a redirect,
 * the last two built from inner classes.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Order4 : Serializable {

    var total_price = 0
    var total_score = 0
    var total_carbon_score = 0
    var total_b_point = 0
    var amount = 0
    var express_fee = 0
    var order_code = ""
    var order_status = ""

    var products: Array<OrderProduct> = arrayOf()
    var url: OrderRedirect = OrderRedirect()

    /**
     * Inner class, so each instance keeps a reference to its enclosing Order4, which Java
     * serialization writes along with it.
     */
    inner class OrderProduct: Serializable {
        var price_score = 0
        var title = ""
        var price_fee = 0
        var price_carbon_score = 0
        var amount = 0
        var feature = ""
        var price_b_point = 0
        var pic = ""
        var status = ""
    }

    inner class OrderRedirect: Serializable {
        var redirect_type = ""
        var ios_url = ""
        var android_url = ""
    }

}
