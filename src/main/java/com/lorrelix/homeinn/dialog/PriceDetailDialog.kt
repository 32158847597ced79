/*
 * Fills a bottom-sheet dialog with an order's price breakdown. Charge rows go into charge_content,
 * payment rows into pay_content, and one figure goes into total_price. The price_tags or
 * score_tags views are switched to show whether that total is money or points. The layout is
 * inflated once and attached in init, and every setter calls removeAllViews on charge_content
 * first, so the same dialog can be refilled. setOrder and setRoom also rebuild pay_content.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.JsonArray
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.BookingInfo
import com.lorrelix.homeinn.model.Order
import com.lorrelix.homeinn.model.Order2
import com.lorrelix.homeinn.base.toast.BaseDialog

/**
 * The theme defaults to the bottom dialog style, so callers usually pass only a context.
 */
class PriceDetailDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {
    /**
     * The layout is inflated with no parent, so it is not attached to anything until
     * setContentViews runs in init.
     */
    private val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_order_price_detail, null, false)

    init {
        setBottomStyle()
        setContentViews(view)
        // The done button only dismisses, and it has the same effect whichever setter filled the
        // dialog.
        view.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).setOnClickListener { dismiss() }
    }

    /**
     * A null order returns before anything is cleared, so rows from an earlier call stay on
     * screen.
     */
    fun setOrder(order: Order2?) {
        if (order == null) {
            return
        }
        val chargeLayout = view.findViewById<LinearLayout>(R.id.charge_content)
        chargeLayout.removeAllViews()
        // If charges_details is null or empty, the charge section stays empty after the clear
        // above.
        order.charges_details?.let {
            if (it.isNotEmpty()) {
                for (detail in it) {
                    val item = inflater.inflate(R.layout.item_detail_price, null, false) as ViewGroup
                    item.findViewById<TextView>(R.id.item_price_name).text = detail.title
                    item.findViewById<View>(com.bthhotels.rulv.R.id.score_tag).visibility = View.GONE
                    item.findViewById<View>(com.bthhotels.rulv.R.id.price_tag).visibility = View.GONE
                    item.findViewById<TextView>(R.id.item_price_price).text = detail.fee
                    chargeLayout.addView(item)
                }
            }
        }

        val payLayout = view.findViewById<LinearLayout>(R.id.pay_content)
        payLayout.removeAllViews()

        // pay_info is read without a null check; only its detail list may be null.
        order.pay_info.detail?.let {
            if (it.isNotEmpty()) {
                for (detail in it) {
                    // Entries whose fee is exactly the string "0元" are skipped, and every other
                    // fee text is shown as given.
                    if (detail.fee == "0元") {
                        continue
                    }
                    val item = inflater.inflate(R.layout.item_detail_price, null, false) as ViewGroup
                    item.findViewById<TextView>(R.id.item_price_name).text = detail.title
                    item.findViewById<View>(com.bthhotels.rulv.R.id.score_tag).visibility = View.GONE
                    item.findViewById<View>(com.bthhotels.rulv.R.id.price_tag).visibility = View.GONE
                    item.findViewById<TextView>(R.id.item_price_price).text = detail.fee
                    payLayout.addView(item)
                }
            }
        }

        // With flag 4 the total is order.score under the score tag. Any other flag shows the sum
        // of pending_pay, score, wallet and third_pay under the price tag; for example 100, 20, 30
        // and 0 sum to 150.
        if (order.flag == 4) {
            view.findViewById<View>(R.id.price_tags).visibility = View.GONE
            view.findViewById<View>(R.id.score_tags).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.total_price).text = order.score.toString()
        } else {
            view.findViewById<View>(R.id.score_tags).visibility = View.GONE
            view.findViewById<View>(R.id.price_tags).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.total_price).text = (order.pay_info.pending_pay + order.pay_info.score + order.pay_info.wallet + order.pay_info.third_pay).toString()
        }

    }

    /**
     * This overload builds a single gift-card row and takes the total from order.total_amt instead
     * of computing it. It hides score_tags but leaves the price_tags visibility as an earlier call
     * set it.
     */
    fun setGiftCardOrder(order: Order) {
        val chargeLayout = view.findViewById<LinearLayout>(R.id.charge_content)
        val item = inflater.inflate(R.layout.item_gift_order_detail, null, false) as ViewGroup
        chargeLayout.removeAllViews()
        // An empty invoice string hides the invoice price line within the row.
        if (order.invoice.isEmpty()) {
            item.findViewById<View>(R.id.invoice_price_layout).visibility = View.GONE
        }
        item.findViewById<TextView>(R.id.express_fee_text).text = order.express_fee.toString()
        item.findViewById<TextView>(R.id.gift_card_price).text = order.value.toString()
        // Shows the card count, for example num 3 gives "X3张".
        item.findViewById<TextView>(R.id.gift_card_amt).text = "X" + order.num + "张"
        // card_attr_text is set only for "V"; for any other value it keeps the text from the item
        // layout.
        if (order.card_attr == "V") {
            item.findViewById<TextView>(R.id.card_attr_text).text = mContext.getString(R.string.label_rujia_giftcard)
        }
        chargeLayout.addView(item)
        view.findViewById<View>(R.id.score_tags).visibility = View.GONE
        view.findViewById<View>(R.id.score_tags).visibility = View.GONE
        view.findViewById<TextView>(R.id.total_price).text = order.total_amt.toString()
    }

    /**
     * Here the total is computed: num * value when invoice is empty, otherwise num * value + 10.
     * With num 2 and value 100 that gives 200 or 210. express_fee is displayed but never added to
     * the total.
     */
    fun setGiftCardOrder(num: Int, value: Int, invoice: String, express_fee: Int) {
        val chargeLayout = view.findViewById<LinearLayout>(R.id.charge_content)
        val item = inflater.inflate(R.layout.item_gift_order_detail, null, false) as ViewGroup
        chargeLayout.removeAllViews()
        if (invoice.isEmpty()) {
            item.findViewById<View>(R.id.invoice_price_layout).visibility = View.GONE
            view.findViewById<TextView>(R.id.total_price).text = (num * value).toString()
        } else {
            view.findViewById<TextView>(R.id.total_price).text = (num * value + 10).toString()
        }
        item.findViewById<TextView>(R.id.express_fee_text).text = express_fee.toString()
        item.findViewById<TextView>(R.id.gift_card_price).text = value.toString()
        item.findViewById<TextView>(R.id.gift_card_amt).text = "X" + num + "张"
        item.findViewById<TextView>(R.id.card_attr_text).text = mContext.getString(R.string.label_rujia_giftcard)
        chargeLayout.addView(item)
        view.findViewById<View>(R.id.score_tags).visibility = View.GONE

    }

    /**
     * Lists each night's points and shows the caller's totalPrice as the total; the nightly rows
     * are not summed here.
     */
    fun setScoreRoom(bookingInfo: BookingInfo?, numRoom: Int, totalPrice: Int) {
        val chargeLayout = view.findViewById<LinearLayout>(R.id.charge_content)
        // This row is appended after the nightly rows only when bookingInfo is non-null, with its
        // promo and coupon lines hidden below.
        val item = inflater.inflate(R.layout.item_promo_price, null, false) as ViewGroup
        chargeLayout.removeAllViews()
        bookingInfo?.let { booking ->
            booking.info.forEach { end ->
                val price = inflater.inflate(R.layout.item_detail_price, null, false) as ViewGroup
                price.findViewById<TextView>(R.id.item_price_name).text = end.date
                price.findViewById<View>(com.bthhotels.rulv.R.id.price_tag).visibility = View.GONE
                price.findViewById<View>(com.bthhotels.rulv.R.id.score_tag).visibility = View.VISIBLE
                // Points per night times rooms, for example 500 points and 2 rooms show 1000.
                price.findViewById<TextView>(R.id.item_price_price).text = (end.score * numRoom).toString()
                price.findViewById<TextView>(R.id.item_room_num).text = mContext.getString(R.string.detail_room_num_format, numRoom)
                chargeLayout.addView(price)
            }
            chargeLayout.addView(item)
        }
        // Hides the whole pay section; none of the other setters set it visible again.
        view.findViewById<View>(R.id.pay_content).visibility = View.GONE
        item.findViewById<View>(R.id.promo_price_layout).visibility = View.GONE
        item.findViewById<View>(R.id.coupon_promo_layout).visibility = View.GONE
        view.findViewById<View>(R.id.price_tags).visibility = View.GONE
        view.findViewById<View>(R.id.score_tags).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.total_price).text = totalPrice.toString()
    }

    /**
     * Adds charge rows in a fixed order: nights, products, the single-room coupon, the stay
     * activity, then scenic tickets. The pay section gets an optional score deduction and a
     * payable row. Both the payable row and the total show couponNum exactly as passed in; the
     * discounts shown are not subtracted here.
     */
    fun setRoom(bookingInfo: BookingInfo?, numRoom: Int, isHourroom: Boolean, products: HashMap<BookingInfo.YxProduct, Int>, couponNum: Int, couponUse: Int, times: String, score: Int = 0, json: JsonArray = JsonArray()) {

        val chargeLayout = view.findViewById<LinearLayout>(R.id.charge_content)
        chargeLayout.removeAllViews()

        bookingInfo?.let { booking ->
            booking.info.forEach { end ->
                val price = inflater.inflate(R.layout.item_detail_price, null, false) as ViewGroup
                price.findViewById<TextView>(R.id.item_price_name).text = end.date
                price.findViewById<View>(com.bthhotels.rulv.R.id.score_tag).visibility = View.GONE
                price.findViewById<View>(com.bthhotels.rulv.R.id.price_tag).visibility = View.VISIBLE
                // Hour rooms price each row from standard_price and add the times text to the room
                // label; other rooms use price.
                if (isHourroom) {
                    price.findViewById<TextView>(R.id.item_price_price).text = (end.standard_price * numRoom).toString()
                    price.findViewById<TextView>(R.id.item_room_num).text = mContext.getString(R.string.detail_room_num_speed_format, numRoom, times)
                } else {
                    price.findViewById<TextView>(R.id.item_price_price).text = (end.price * numRoom).toString()
                    price.findViewById<TextView>(R.id.item_room_num).text = mContext.getString(R.string.detail_room_num_format, numRoom)
                }
                chargeLayout.addView(price)
            }

            // The container is added whenever the map has entries, even if every count is zero and
            // it ends up with no rows.
            if (products.isNotEmpty()) {
                val promoLayout = inflater.inflate(R.layout.item_product_container, null, false)
                for (product in products.keys) {
                    // Only products with a positive count get a row, priced count * product.price,
                    // for example 2 * 30 = 60.
                    if (products[product]!! > 0) {
                        val promo = inflater.inflate(R.layout.item_product_detail, null, false) as ViewGroup
                        promo.findViewById<TextView>(com.bthhotels.rulv.R.id.product_name_text).text = product.name
                        promo.findViewById<TextView>(com.bthhotels.rulv.R.id.product_num_text).text = mContext.getString(R.string.coupon_format, products[product].toString())
                        promo.findViewById<TextView>(com.bthhotels.rulv.R.id.product_price_text).text = (products[product]!! * product.price).toString()
                        promoLayout.findViewById<ViewGroup>(R.id.product_container).addView(promo)
                    }
                }
                chargeLayout.addView(promoLayout)
            }

            //单间优惠
            if (couponUse > 0 && numRoom == 1 && !isHourroom) {
                val promoItem = inflater.inflate(R.layout.item_detail_price, null, false) as ViewGroup
                promoItem.findViewById<TextView>(R.id.item_price_name).text = mContext.getString(R.string.label_coupon_promo)
                promoItem.findViewById<TextView>(R.id.item_price_price).text = "-$couponUse"
                promoItem.findViewById<View>(com.bthhotels.rulv.R.id.score_tag).visibility = View.GONE
                promoItem.findViewById<View>(com.bthhotels.rulv.R.id.price_tag).visibility = View.VISIBLE
                chargeLayout.addView(promoItem)
            }
            //住满减优惠
            val activity = booking.activity
            if (activity != null && activity.amount > 0 && !isHourroom) {

                // The activity row is skipped when a coupon is used and the activity cannot be
                // combined with coupons.
                if (activity.can_coupon || couponUse <= 0) {
                    // reduce_type "1" multiplies by nights and "2" by nights and rooms; "0" and
                    // unknown types use the flat amount. For example, amount 20, 3 nights and 2
                    // rooms gives 120 for type "2".
                    val reduce = when (activity.reduce_type) {
                        "0" -> activity.amount
                        "1" -> activity.amount * booking.info.size
                        "2" -> activity.amount * booking.info.size * numRoom
                        else -> activity.amount
                    }
                    val promoItem = inflater.inflate(R.layout.item_detail_price, null, false) as ViewGroup
                    val label = promoItem.findViewById<TextView>(R.id.item_price_name)
                    label.text = activity.name
                    promoItem.findViewById<TextView>(R.id.item_price_price).text = "-$reduce"
                    promoItem.findViewById<View>(com.bthhotels.rulv.R.id.score_tag).visibility = View.GONE
                    promoItem.findViewById<View>(com.bthhotels.rulv.R.id.price_tag).visibility = View.VISIBLE
                    chargeLayout.addView(promoItem)
                }
            }
        }


        //景点门票
        if (json.size() != 0) {
            var amount = 0
            var ticketTotal = 0.0
            for (gift in json) {
                val spot = gift.asJsonObject
                // Each spot must have a "goods" array whose entries have "amount" and "price". A
                // missing key throws here. For example, goods (2, 100.0) and (1, 30.0) show "景点门票
                // x 3张" and "230.0".
                for (t in spot["goods"].asJsonArray) {
                    amount += t.asJsonObject["amount"].asInt
                    ticketTotal += t.asJsonObject["amount"].asInt * t.asJsonObject["price"].asDouble
                }
            }
            val price = inflater.inflate(R.layout.item_detail_price, null, false) as ViewGroup
            price.findViewById<TextView>(R.id.item_price_name).text = "景点门票 x $amount" + "张"
            price.findViewById<TextView>(R.id.item_price_price).text = ticketTotal.toString()
            price.findViewById<View>(com.bthhotels.rulv.R.id.score_tag).visibility = View.GONE
            price.findViewById<View>(com.bthhotels.rulv.R.id.price_tag).visibility = View.VISIBLE
            chargeLayout.addView(price)
        }


        val payLayout = view.findViewById<LinearLayout>(R.id.pay_content)
        payLayout.removeAllViews()

        // The score deduction row appears only for a positive score, shown as a negative amount.
        if (score > 0) {
            val scorePay = inflater.inflate(R.layout.item_detail_price, null, false) as ViewGroup
            scorePay.findViewById<TextView>(R.id.item_price_name).text = "积分抵扣"
            scorePay.findViewById<TextView>(R.id.item_price_price).text = "-$score"
            scorePay.findViewById<View>(com.bthhotels.rulv.R.id.score_tag).visibility = View.GONE
            scorePay.findViewById<View>(com.bthhotels.rulv.R.id.price_tag).visibility = View.VISIBLE
            payLayout.addView(scorePay)
        }

        // The payable row is always added, even when couponNum is 0.
        val item = inflater.inflate(R.layout.item_detail_price, null, false) as ViewGroup
        item.findViewById<TextView>(R.id.item_price_name).text = mContext.getString(R.string.label_need_pay_price)
        item.findViewById<TextView>(R.id.item_price_price).text = couponNum.toString()
        item.findViewById<View>(com.bthhotels.rulv.R.id.score_tag).visibility = View.GONE
        item.findViewById<View>(com.bthhotels.rulv.R.id.price_tag).visibility = View.VISIBLE
        payLayout.addView(item)

        // Forces money mode, undoing any score mode left by setOrder or setScoreRoom.
        view.findViewById<View>(R.id.price_tags).visibility = View.VISIBLE
        view.findViewById<View>(R.id.score_tags).visibility = View.GONE
        view.findViewById<TextView>(R.id.total_price).text = couponNum.toString()
    }

}
