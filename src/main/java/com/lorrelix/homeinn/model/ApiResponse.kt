/*
 * Defines a generic server response envelope holding a result code, a message and a typed payload,
 * with nested classes that serve as payload types. Gson matches field names to JSON keys directly,
 * so the snake_case names are part of the wire format.
 */
package com.lorrelix.homeinn.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ApiResponse<T> {
    /**
     * Keeps -1 when the response carries no result_code.
     */
    var result_code = -1
    var result: String? = null
    var data: T? = null

    class UrlInfo {
        var is_must = false
        var url: String? = ""
        var desc: String? = ""
    }

    class Greeting {
        var code: String = ""
        var greeting: String = ""
        var image: String = ""
    }


    class RoomsPromo {
        var rooms = arrayOf<RoomInfo>()
        var promo: NamedOption = NamedOption()
        var is_btg = false
    }


    class PayOrder {
        var price = 0
        var prepay_id = ""
        var nonce_str = ""
        var time_stamp = ""
        /**
         * Gson reads the JSON key package into pack, since package is a Kotlin keyword.
         */
        @SerializedName("package")
        var pack = ""
        var sign = ""
    }

    class AuthCode {
        var auth_code = ""
    }

    class PriceSign {
        var price = 0
        var sign = ""
    }

    class OrderNo {
        var order_no = ""
    }

    class OrderWrapper {
        var order = Order()
    }

    class ListHolder {
        /**
         * Names the top-level CardInfo in full, because the nested CardInfo below would otherwise
         * shadow it.
         */
        var list = arrayOf<com.lorrelix.homeinn.model.CardInfo>()
    }

    class PriceHolder {
        var price = ""
    }

    class CardInfo {
        var status = 0
        var end_date = ""
        var value = ""
        var card_no = ""
        var card_attr = ""
        var pass = ""
    }

    class NotificationSetting {
        var notification = false
    }

    class CodeInfo {
        var code = ""
    }

    class CardsHolder {
        var cards = arrayOf<CardInfo>()
    }

    /**
     * Serializable so instances can pass through Java serialization.
     */
    class Announcement : Serializable {
        var id = 0
        var title = ""
        var content = ""
        var ios_url = ""
        var android_url = ""
    }
}
