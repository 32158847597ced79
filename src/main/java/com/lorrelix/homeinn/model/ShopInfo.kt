/*
 * Plain shop listing: distance, price and star level are strings, coordinates doubles.
 */
package com.lorrelix.homeinn.model

class ShopInfo {
    var shop_title: String = ""
    var distance: String = ""
    var avg_price: String = ""
    var star_level: String = ""
    var address: String = ""
    var lng: Double = 0.toDouble()
    var lat: Double = 0.toDouble()
    var app_uri: String = ""
    var img: String = ""
}
