/*
 * Search result with two nullable Hotel arrays, both null by default.
 */
package com.lorrelix.homeinn.model

/**
 * @description 搜索酒店列表结果
 */
class HotelSearchResult {
   var is_rec: Int = 0
    var hotels: Array<Hotel>? = null
    var rec_hotels: Array<Hotel>? = null
}
