package com.lorrelix.homeinn.model

/**
 * A goods or breakfast coupon held by the member.
 */
class CouponProduct {
    var code = ""
    var name = ""
    var price = ""
    var end_date = ""
}
