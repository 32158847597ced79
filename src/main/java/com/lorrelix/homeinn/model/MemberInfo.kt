/*
 * Serializable member record whose mutable fields start at fixed defaults and are filled in
 * afterwards; its string form shows only the token.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class MemberInfo : Serializable {
    var auth_token: String = ""

    var code: String = ""
    var name: String = ""
    var account_level: Int = 0
    var email: String = ""
    var ctf_code: String = ""
    var phone: String = ""
    var next_level_nights: Int = 0
    var not_check_in: Int = 0

    var checked_in: Boolean = false

    var account_desc: String = ""

    var next_account_desc: String = ""

    var not_comment: Int = 0

    var down_days_left: Int = 0
    var down_expire_date: String = ""

    var growth_value: Int = 0
    var level_up_growth_value: Int = 0
    var keep_level_growth_value: Int = 0

    var gift_switch: Boolean = false

    var red_packet = 0

    /**
     * Starts at 1, unlike the counters around it, which start at 0 or -1.
     */
    var score_speed_times: Float = 1f
    /**
     * These counters start at -1 rather than 0, so a -1 can mark a value never filled in, as
     * opposed to a real zero.
     */
    var balance: Int = -1
    var points: Int = -1
    var tags: String = ""
    var carbon_points: Int = -1


    /**
     * Also starts at -1, as do the four counts below it.
     */
    var B_points = -1

    var coupon_num = -1
    var yx_cop = -1
    var yx_bre = -1
    var union_num = -1

    override fun toString(): String {
        return "auth token  = ${this.auth_token}"
    }
}
