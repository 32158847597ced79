/*
 * Holds one product entry as mutable strings, including price. Every field defaults to empty,
 * allowing construction with no arguments.
 */
package com.lorrelix.homeinn.model

data class ScenicProduct(var id: String = "",
                         var product_id: String = "",
                         var product_name: String = "",
                         var img: String = "",
                         var price: String = "",
                         var address: String = "",
                         var level: String = "")
