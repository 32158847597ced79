/*
 * Holds one order's hotel, room, price, payment and link data in mutable fields, giving most a
 * non-null default and leaving optional parts null. The class and all its nested types implement
 * java.io.Serializable, so they can be written with Java serialization. The nested types are inner
 * classes: each instance keeps a hidden reference to the Order2 that created it, that reference is
 * serialized along with it, and a new instance can only be made through an existing Order2.
 */
package com.lorrelix.homeinn.model

import java.io.Serializable

class Order2 : Serializable {
    var origin_price: Int = 0
    var order_code: String = ""
    var order_status: String? = null
    var service_status: String? = null
    var hotel_code: String = ""
    var hotel_name: String = ""
    var address: String = ""
    var lat: Double = 0.toDouble()
    var lng: Double = 0.toDouble()
    var tel: String = ""
    var brand: String = ""


    var room_codes: Array<String>? = null
    var room_name: String = ""
    var arrd_time: String? = null
    var check_time: String? = null
    var total_price: Int = 0
    var status_text: String? = ""
    var cancel_tips: String? = null
    var pay_promo: PaymentBreakdown = PaymentBreakdown()

     /**
      * Created during construction as an inner instance bound to this same order, so it is never
      * null on a fresh object.
      */
     var pay_info:PayInfo2 = PayInfo2()

    var start_date: String? = null


    var end_date: String? = null

    var score: Int = 0

    /**
     * Empty array by default, so it can be looped over without a null check, unlike
     * charges_details and lmm_order_info.
     */
    var recommend: Array<ActionLink> = arrayOf()

    var flag: Int = 0
    var wxpay: Boolean = false
    var alipay: Boolean = false

    var ali_credit: Boolean = false
    var unipay: Boolean = false
    var balance: Boolean = false


    var yx_products: List<YxProduct>? = null

    var yx_total_price: Int = 0
    var hint : String = ""

    var disney : TicketOrder? = null

    var pay_sale_msg : PaymentChannels? = null

    var charges_details: Array<ChargeDetail>? = null

    var left_url : ActionLink? = null
    var rec_act : ActionLink? = null
    var payed_rec_act : ActionLink? = null

    var contact_name : String? = null
    var contact_phone : String? = null

    var lmm_order_info : Array<ProductGroup>? = null

    var pay_method: String? = null

    var invoice_title: String? = null

    var book_promotion: NamedOption? = null

    var pay_promotion: NamedOption? = null

    var is_promotion : Boolean = false

    var coupon_price : Int = 0

    var disney_price : Int = 0

    var created_time : String? = null
    var pay_time : String? = null

    var amount : Int = 0

    var room_control_service: RoomControlService? = null

    var pay_other: String? = null



    inner class ProductGroup : Serializable {

        var product_name : String = ""
        var data : Array<ProductEntry> = arrayOf()

        /**
         * Nested one level deeper, so each entry holds a reference to its ProductGroup, which in
         * turn holds one to its Order2.
         */
        inner class ProductEntry : Serializable {
            var date: String = ""
            var price: String = ""
            var quantity: String = ""
            var goodsName : String = ""
            var product_id : String = ""
            var user_name : String = ""
            var phone : String = ""
        }

    }

    inner class ActionLink : Serializable {
        var name: String = ""
        var image: String = ""
        var icon: String = ""
        var android_url: String = ""
        var redirect_type: String = ""
    }

    inner class PayInfo2 : Serializable {
        var pending_pay: Int = 0
        var wallet: Int = 0
        var score: Int = 0
        var third_pay: Int = 0
        var is_group_pay: Boolean = false
        var detail : Array<ChargeDetail>? = null
        var wallet_rule : String? = ""
    }

    inner class YxProduct : Serializable{
        var amount : Int = 0
        var name : String? = null
        var price : Int = 0
    }

    inner class ChargeDetail : Serializable{
        var title : String = ""
        var fee : String = ""
    }

    inner class RoomControlService : Serializable {
        var android_url: String? = null
    }

}
