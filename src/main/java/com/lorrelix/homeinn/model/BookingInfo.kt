/*
 * Holds booking data as mutable properties with defaults: empty lists and strings, false flags,
 * zero numbers, and null for score_rule and activity. The per-date and per-option records are
 * inner classes, so each one keeps a reference to an outer BookingInfo. Serializing a record
 * therefore also writes that BookingInfo, which works because BookingInfo is Serializable too.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class BookingInfo : Serializable {

    var info: List<DatePrice> = arrayListOf()
    /**
     * Null by default, unlike the list fields, so readers must check it before use.
     */
    var score_rule: ScoreRule? = null
    var coupons: List<DateTickets> = arrayListOf()
    var activity: Activity2? = null
    var can_ali_pay  = false
    var ali_credit_promo = ""
    var can_speed_up = false
    var is_btg = false
    var can_lmm = false
    var arrive = ""
    var prefer: List<String> = arrayListOf()
    var check_in_hint = ""
    var cancel_hint = ""
    var hint = ""

    var yx_products: List<YxProduct> = arrayListOf()

    inner class DatePrice : Serializable {
        var date = ""
        var price = 0
        var standard_price = 0
        var score = 0
    }

    inner class DateTickets : Serializable {
        var date = ""
        var tickets = arrayOf<Ticket>()
    }

    inner class Activity2 : Serializable {
        var pop: Boolean = false
        var pop_content: String = ""
        var can_coupon: Boolean = false
        var code: String = ""
        var name: String = ""
        var amount: Int = 0
        var reduce: Boolean = false
        var reduce_type: String = ""
        var template: String = ""
    }

    inner class ScoreRule : Serializable {
        /**
         * Nullable with a null default, so a missing options array and an empty one are different
         * cases.
         */
        var options: Array<ScorePrice>? = null
        var rate_limit: Float = 0.0f
        var intro: String = ""

    }

    inner class ScorePrice : Serializable {
        var price = 0
        var score = 0
    }

    inner class YxProduct : Serializable {
        var amount: Int = 0
        var price: Int = 0
        var name: String = ""
        var id: String = ""
        var desc: String = ""
        var tip = ""
        var price_desc = ""

    }
}
