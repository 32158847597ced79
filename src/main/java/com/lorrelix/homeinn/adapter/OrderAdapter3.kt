/*
 * Drives the booking-submission form as one RecyclerView whose rows are chosen at run time.
 * buildItemList writes a view type and an optional payload for each position into two maps.
 * onCreateViewHolder turns each type into an inner holder, and onBindViewHolder hands that holder
 * its payload. The holders read and change the adapter's shared order state (room count, coupon
 * amount, score choice, product counts, scenic orders, guarantee fields, purpose) and report taps
 * through function-typed properties that the host assigns. computeTotalPrice derives the price
 * from that same state. getItemCount returns the count cached by the last build, so a change that
 * alters which rows exist needs refreshItems, while other changes only need notifyDataSetChanged.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.GuaranteeDatePickDialog
import com.lorrelix.homeinn.dialog.GuaranteeTypeSelDialog
import com.lorrelix.homeinn.model.BookingInfo
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.model.InvoiceInfo
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.RoomInfo
import com.lorrelix.homeinn.model.Ticket
import com.lorrelix.homeinn.model.UserPrefs
import com.lorrelix.homeinn.model2.PoiInfo
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.DateRange
import com.lorrelix.homeinn.util.HotelUtils
import java.util.Arrays

/**
 * mode 0 turns on the scenic, coupon, score, product, guarantee and speed/credit sections, and any
 * other mode leaves them out; mode 1 also hides the invoice row. room supplies the head row's room
 * name and the room.amount cap on roomCount. hotel supplies the name and brand, and roomInfo
 * supplies the per-night prices, rules and flags.
 */
class OrderAdapter3(val context: Context, val room: RoomInfo, val hotel: HotelInfo,
                    val roomInfo: BookingInfo, private val mode: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every callback defaults to a no-op, so holders call them without null checks, and the host
     * replaces the ones it needs.
     */
    var onContactClick: () -> Unit = {}
    /**
     * Receives the adapter's own scenicSelection, selectedItems, ticketsByDate and dateKeys
     * instances plus the current couponAmount, so changes the handler makes to those maps and that
     * list are seen by computeTotalPrice and getDailyCoupons.
     */
    var onCouponSelect: (HashMap<String, Array<String>>, ArrayList<String>, HashMap<String, Ticket>,
                         HashMap<String, String>, Int) -> Unit = { _, _, _, _, _ -> }
    var onInvoiceClick: () -> Unit = {}
    private var onCheckInTimeClick: () -> Unit = {}
    var onProductDescClick: (BookingInfo.YxProduct) -> Unit = {}
    var onScoreClick: () -> Unit = {}
    /**
     * Fired by holders after they change roomCount, product counts, the score choice or the scenic
     * orders, and also during some binds of the score and product rows.
     */
    var onPriceChanged: () -> Unit = {}
    /**
     * Both receive the flag's current value. The adapter never assigns speedEnabled itself, and it
     * changes aliCredit only through setCreditEnabled.
     */
    var onCreditClick: (Boolean) -> Unit = {}
    var onSpeedClick: (Boolean) -> Unit = {}
    var onScenicClick: () -> Unit = {}
    private val inflater = LayoutInflater.from(context)
    /**
     * Position-keyed maps filled together by buildItemList. viewTypes gives each row's type, and
     * items gives its payload: null, a title or label string, a JsonObject, a product, or the hint
     * text.
     */
    private val viewTypes = HashMap<Int, Int>()
    private val items = HashMap<Int, Any?>()
    private val placeholders = HashMap<Int, Int>()
    /**
     * User data is read from AppPreferences once, when the adapter is built.
     */
    var user: MemberInfo? = AppPreferences.getUserData()
    var userLevel: UserPrefs? = AppPreferences.getUserTagForToken(user?.auth_token)
    /**
     * Both fall back to "" without a stored user, and they are what the contact row shows.
     */
    var userName: String = user?.name ?: ""
    var userPhone: String = user?.phone ?: ""
    /**
     * The chosen coupon discount. While it is above 0, activityAmount returns 0 for activities
     * whose can_coupon is false. CouponHolder moves it into savedCouponAmount and zeroes it while
     * scenic orders exist, and TicketHolder moves it back when the last scenic order is deleted.
     */
    var couponAmount = 0
    private var savedCouponAmount = 0
    var extraLabel: String? = null
    var roomPolicy: PoiInfo? = null
    /**
     * When set, the invoice row shows its invoice_head; when null, the row shows a hint.
     */
    var invoice: InvoiceInfo? = null
    /**
     * Only buildItemList reads this, so a change shows or hides the guarantee rows (mode 0 only)
     * after the next refreshItems.
     */
    var hasGuarantee = false
    // guarantee info
    var guaranteeCardType = ""
    /**
     * Guarantee values are written by the input holders' text watchers and by SetFieldAndRefresh
     * and DateFormatCallback, and written back into the views on every bind.
     */
    var guaranteeCardNum = ""
    var guaranteeName = ""
    var guaranteeCardTime = ""
    /**
     * The raw month and year from the date dialog are kept so the dialog reopens on the same
     * values. guaranteeDate holds them formatted with %02d each, e.g. 3 and 27 give "03/27".
     */
    var guaranteeMonth = 0
    var guaranteeYear = 0
    var guaranteeDate = ""
    /**
     * Created once per adapter and shown again on each tap of their rows.
     */
    val typeDialog = GuaranteeTypeSelDialog(context)
    val dateDialog = GuaranteeDatePickDialog(context)
    /**
     * When true, every night is priced at standard_price with no ticket discount and
     * activityAmount returns 0. The score deduction is dropped, and the coupon row is shown as
     * unavailable.
     */
    var speedEnabled = false
    /**
     * When true, the contact row ignores taps, product counts can't be raised, the score deduction
     * is dropped from the price, and the credit row shows its on state.
     */
    var aliCredit = false
    var reserveCount = 0

    /**
     * Rebinds every row because the contact, score, product and credit rows all read
     * aliCredit.
     */
    fun setCreditEnabled(enable: Boolean) {
        aliCredit = enable
        notifyDataSetChanged()
    }

    /**
     * buildItemList reads mode, roomInfo, hotel.brand, scenicOrders and hasGuarantee. A change to
     * any of them needs this method rather than a plain notifyDataSetChanged, or the cached count
     * and the positions stay stale.
     */
    fun refreshItems() {
        totalCount = buildItemList()
        notifyDataSetChanged()
    }

    companion object {
        /**
         * HeadHolder compares mode with this value to lock the room count to one. buildItemList
         * uses the literals 0 and 1 for its own section checks.
         */
        var modeSingle = 1 // 单订单模式
        /**
         * Each type constant only keys viewTypes and the when in onCreateViewHolder, so the values
         * must stay distinct.
         */
        private const val TYPE_HEAD = 1
        private const val TYPE_CONTACT = 2
        private const val TYPE_COUPON = 17
        private const val TYPE_CHECK = 18
        private const val TYPE_SCORE_DESC = 288
        // yx
        private const val TYPE_PRODUCT = 33
        private const val TYPE_SPEED = 34
        private const val TYPE_CREDIT = 35
        private const val TYPE_AIM = 36
        private const val TYPE_CHECK_IN = 37
        private const val TYPE_INVOICE = 38
        private const val TYPE_TIP = 51
        private const val TYPE_SPLIT_NORMAL = 96
        private const val TYPE_SPLIT_LINE = 97
        private const val TYPE_TITLE = 98
        private const val TYPE_SPACE = 0x88
        private const val TYPE_GUARANTEE_TYPE = 0x90
        private const val TYPE_GUARANTEE_NUM = 0x91
        private const val TYPE_GUARANTEE_DATE = 0x92
        private const val TYPE_GUARANTEE_FIRST_NAME = 0x93
        private const val TYPE_GUARANTEE_LAST_NAME = 0x94
        //scenic
        private const val TYPE_SCENIC_OPTION = 0x1001
        private const val TYPE_SCENIC = 0x1002
        private const val TYPE_TICKET = 0x1003
        private const val TYPE_SCENIC_MORE = 0x1004
    }

    /**
     * Index into score_rule.options after CheckHolder sorts them by price, highest first; -1 means
     * no option is applied. CheckHolder resets it on every bind and sets it only when the row is
     * usable and checked.
     */
    var scoreOptionIndex = -1
    /**
     * HeadHolder keeps this between 1 and the smaller of 3 and room.amount, and forces it to 1 in
     * modeSingle. Above 1, tickets, coupons, speed mode and credit are all turned off.
     */
    var roomCount = 1
    /**
     * Count for each chosen product, keyed by the product object. An entry is removed when its
     * count drops to 0, so a non-empty map means at least one product is chosen. Any entry blocks
     * the score deduction and the credit option.
     */
    val productCounts = HashMap<BookingInfo.YxProduct, Int>()
    /**
     * Set by AimHolder to "business", "travel" or "rest", or back to "".
     */
    var purpose = ""
    var checkInHour = 0
    /**
     * Two-step lookup for per-night tickets: dateKeys maps a night's date to a ticket id, and
     * ticketsByDate maps that id to the Ticket. getDailyCoupons and both price computations
     * resolve a night as ticketsByDate[dateKeys[date]].
     */
    var ticketsByDate = HashMap<String, Ticket>()
    var dateKeys = HashMap<String, String>()
    var scenicSelection = HashMap<String, Array<String>>()
    var selectedItems = ArrayList<String>()
    /**
     * Each element is an order object with product_name and a goods array; each goods object
     * carries goods_name, visit_date, price, amount, name and phone. Any order here removes the
     * score and ticket discounts from the price, and rebinding the coupon and product rows drops
     * the coupon and the products.
     */
    var scenicOrders = JsonArray()
    /**
     * The price of the score option CheckHolder last applied, or 0.
     */
    var scorePrice = 0
    /**
     * Toggled by taps on the score row, and it only takes effect while that row is usable.
     */
    private var scoreChecked = false
    /**
     * This property is declared last because buildItemList reads viewTypes, items, scenicOrders
     * and hasGuarantee. Kotlin runs property initializers in declaration order, so declaring it
     * above those properties would run buildItemList before they are initialized.
     */
    private var totalCount = buildItemList()

    override fun getItemViewType(position: Int): Int {
        // A position missing from the map gives -1, which onCreateViewHolder's else branch turns
        // into a line separator.
        return viewTypes[position] ?: -1
    }

    override fun getItemCount(): Int {
        return totalCount
    }

    /**
     * Builds "date,ticket_no" pairs joined by ";" for each night that has a ticket in dateKeys;
     * e.g. two nights with tickets T1 and T2 give "d1,T1;d2,T2". With more than one room the
     * filter drops every night, so the result is null. It is also null for a null info or when no
     * night has a ticket. Each id in dateKeys must exist in ticketsByDate, or the !! throws.
     */
    fun getDailyCoupons(info: BookingInfo?): String? {
        info ?: return null
        val builder = StringBuilder()
        val result = info.info.filter { roomCount == 1 && dateKeys[it.date] != null }
        result.forEach {
            builder.append(it.date).append(",")
            val tid = dateKeys[it.date]
            val ticket = ticketsByDate[tid]
            builder.append(ticket!!.ticket_no).append(";")
        }
        // Strips the trailing ";" left by the loop.
        return if (builder.length > 2) {
            builder.substring(0, builder.length - 1)
        } else {
            null
        }
    }

    /**
     * Returns the activity reduction. It returns 0 when there is no activity, the amount is not
     * positive, reduce is false, or speed mode is on. It also returns 0 when a coupon is in use
     * and the activity has can_coupon false. With amount 20, 3 nights and 2 rooms, reduce_type "0"
     * gives 20, "1" gives 60 and "2" gives 120; any other type gives 20.
     */
    private fun activityAmount(): Int {
        return if (roomInfo.activity != null
                && roomInfo.activity!!.amount > 0
                && roomInfo.activity!!.reduce
                && !speedEnabled) {
            if (!roomInfo.activity!!.can_coupon && couponAmount > 0) {
                return 0
            }
            when (roomInfo.activity!!.reduce_type) {
                "0" -> roomInfo.activity!!.amount
                "1" -> roomInfo.activity!!.amount * roomInfo.info.size
                "2" -> roomInfo.activity!!.amount * roomInfo.info.size * roomCount
                else -> roomInfo.activity!!.amount
            }
        } else {
            0
        }
    }

    /**
     * Sums the nightly prices and multiplies by roomCount, takes off the activity reduction and
     * the applied score option once, then adds scenic goods and products. Example: nights at 300
     * and 280, a 50 ticket on the first night, one room, an activity of 20 with reduce_type "1"
     * and a score option worth 30 give 530 - 40 - 30 = 460. One product at 15 with count 2 then
     * makes 490.
     */
    fun computeTotalPrice(): Int {
        var price = 0
        roomInfo.info.forEachIndexed { index, priceInfo ->
            val ticket = if (ticketsByDate.size > 0 && dateKeys.size > 0 && scenicOrders.size() == 0) {
                ticketsByDate[dateKeys[priceInfo.date]]
            } else {
                null
            }
            var ticketPrice = ticket?.price ?: 0
            // With several rooms the ticket is ignored and each night is charged in full.
            if (roomCount > 1) {
                ticketPrice = 0
            }
            // Speed mode charges standard_price and skips the ticket. Otherwise each night is
            // floored at 0, so a 60 ticket on a 50 night adds 0, not -10.
            price += if (speedEnabled) {
                priceInfo.standard_price
            } else {
                val newPrice = priceInfo.price - ticketPrice
                if (newPrice > 0) {
                    newPrice
                } else {
                    0
                }
            }
        }

        var yxTotal = 0
        // Products are added at full price after all reductions, so the activity and the score
        // never cut them.
        if (productCounts.size > 0) {
            productCounts.forEach {
                yxTotal += it.key.price * it.value
            }
        }

        var scoreTotal = 0
        // The score deduction applies only when the row is checked with an index of at least 0 and
        // none of speed, credit, products or scenic orders is active. An index beyond the options
        // gives 0.
        if (!speedEnabled && !aliCredit && productCounts.isEmpty()
                && scenicOrders.size() == 0
                && scoreChecked && scoreOptionIndex >= 0 && roomInfo.score_rule != null) {
            scoreTotal = roomInfo.score_rule?.options?.let {
                if (scoreOptionIndex < it.size) {
                    it[scoreOptionIndex].price
                } else {
                    0
                }
            } ?: 0
        }

        val reduce = activityAmount()

        var scenicTotal = 0
        scenicOrders.forEach {
            var rowTotal = 0
            it.asJsonObject.getAsJsonArray("goods").forEach {
                // Each goods line is price times amount truncated to Int; e.g. 99.5 x 3 = 298.5
                // becomes 298.
                rowTotal += (it.asJsonObject.get("price").asDouble * it.asJsonObject.get("amount").asInt).toInt()
            }
            scenicTotal += rowTotal
        }

        // When the reductions cover the whole room price, the room part is dropped instead of
        // going negative, leaving only the scenic and product totals.
        val priceAll = (price * roomCount) - reduce - scoreTotal
        return if (priceAll <= 0) {
            scenicTotal + yxTotal
        } else {
            priceAll + scenicTotal + yxTotal
        }
    }

    /**
     * Sums the score field of every night in roomInfo.info, giving 0 when there are no nights.
     */
    fun getTotalScore(): Int {
        var totalScore = 0
        roomInfo.info.forEach {
            totalScore += it.score
        }
        return totalScore
    }

    /**
     * Gives the most money the score may cover: the nightly prices less tickets, times roomCount,
     * less the activity reduction, floored at 0 and multiplied by score_rule.rate_limit. With 490
     * and a rate_limit of 0.1 this is 49. Unlike computeTotalPrice, it uses the ticket even when
     * scenic orders exist and has no speed branch. CheckHolder compares option prices against it.
     */
    private fun calculateScoreDeduction(): Int {
        var price = 0

        roomInfo.info.forEachIndexed { index, priceInfo ->
            val ticket = if (ticketsByDate.size > 0 && dateKeys.size > 0) {
                ticketsByDate[dateKeys[priceInfo.date]]
            } else {
                null
            }
            val ticketPrice = ticket?.price ?: 0
            val newPrice = priceInfo.price - if (roomCount > 1) {
                0
            } else {
                ticketPrice
            }
            price += if (newPrice > 0) {
                newPrice
            } else {
                0
            }
        }

        val reduce = activityAmount()

        val priceAll = (price * roomCount) - reduce
        val scn = if (priceAll >= 0) priceAll else 0
        // Without a score rule the rate is 0, so the result is 0. The Float product is truncated
        // to Int.
        return (scn * (roomInfo.score_rule?.rate_limit ?: 0f)).toInt()
    }

    /**
     * Fills viewTypes and items from position 0 upward and returns the row count. Sections come in
     * this order, with separators between them: head, contact, scenic, coupon, score, products,
     * guarantee, speed/credit, invoice, purpose, tip, then a closing space row. For example, mode
     * 1 with no score rule and no hint gives head, split, contact, split, split, purpose, split,
     * space, which is 8 rows.
     */
    private fun buildItemList(): Int {
        var counter = 0

        // Clearing first keeps stale positions from a longer earlier list out of the maps.
        viewTypes.clear()
        items.clear()
        placeholders.clear()

        viewTypes[counter] = TYPE_HEAD
        items[counter] = null
        counter++
        // split
        viewTypes[counter] = TYPE_SPLIT_NORMAL
        items[counter] = null
        counter++

        viewTypes[counter] = TYPE_CONTACT
        items[counter] = null
        counter++

        // split
        viewTypes[counter] = TYPE_SPLIT_NORMAL
        items[counter] = null
        counter++

        if (mode == 0 && !roomInfo.is_btg) {
            // With no scenic order, one row offers to add one. Otherwise each order gets a scenic
            // row and one ticket row per goods entry, so orders with 2 and 1 goods give 5 rows,
            // followed by a separator and a row for adding more.
            if (scenicOrders.size() == 0) {
                viewTypes[counter] = TYPE_SCENIC_OPTION
                items[counter] = null
                counter++
            } else {
                scenicOrders.forEach {
                    viewTypes[counter] = TYPE_SCENIC
                    items[counter] = it.asJsonObject
                    counter++
                    val array = it.asJsonObject.get("goods").asJsonArray
                    array.forEachIndexed { index, jsonElement ->
                        viewTypes[counter] = TYPE_TICKET
                        items[counter] = jsonElement.asJsonObject
                        counter++
                    }
                }
                viewTypes[counter] = TYPE_SPLIT_NORMAL
                items[counter] = null
                counter++

                viewTypes[counter] = TYPE_SCENIC_MORE
                items[counter] = null
                counter++
            }
        }
        // split
        viewTypes[counter] = TYPE_SPLIT_NORMAL
        items[counter] = null
        counter++

        if (mode == 0 && !roomInfo.is_btg) {
            // The coupon row exists only in mode 0 when is_btg is false. CouponHolder decides
            // whether it is usable.
            viewTypes[counter] = TYPE_COUPON
            items[counter] = null
            counter++
        }


        // The score rows need mode 0 and a rule with a positive rate_limit and at least one
        // option. CheckHolder and ScoreDescHolder rely on this when they use score_rule!! and
        // options!!.
        if (mode == 0 && roomInfo.score_rule != null && roomInfo.score_rule!!.rate_limit > 0
                && roomInfo.score_rule!!.options != null && roomInfo.score_rule!!.options!!.size > 0) {
            //使用积分
            if (!roomInfo.is_btg) {
                // This line sits under the coupon row, which is absent for is_btg rooms.
                viewTypes[counter] = TYPE_SPLIT_LINE
                items[counter] = null
                counter++
            }

            viewTypes[counter] = TYPE_CHECK
            items[counter] = null
            counter++

            viewTypes[counter] = TYPE_SPLIT_LINE
            items[counter] = null
            counter++

            viewTypes[counter] = TYPE_SCORE_DESC
            items[counter] = null
            counter++
        }

        // Outside mode 0, or for is_btg rooms, this separator is added only when the score rule
        // has a positive rate_limit and options; other mode 0 rooms always get one.
        if (mode != 0 || roomInfo.is_btg) {
            // split
            if (roomInfo.score_rule != null && roomInfo.score_rule!!.rate_limit > 0
                    && roomInfo.score_rule!!.options != null && roomInfo.score_rule!!.options!!.isNotEmpty()) {
                viewTypes[counter] = TYPE_SPLIT_NORMAL
                items[counter] = null
                counter++
            }
        } else {
            viewTypes[counter] = TYPE_SPLIT_NORMAL
            items[counter] = null
            counter++
        }

        // The products section is a title row, then one row per product in yx_products order, then
        // a separator.
        if (mode == 0 && roomInfo.yx_products.isNotEmpty()) {
            viewTypes[counter] = TYPE_TITLE
            items[counter] = "增值服务"
            counter++

            roomInfo.yx_products.forEach {
                viewTypes[counter] = TYPE_PRODUCT
                items[counter] = it
                counter++
            }

            viewTypes[counter] = TYPE_SPLIT_NORMAL
            items[counter] = null
            counter++
        }

        // Guarantee rows carry their label strings as payloads, and the holders show them as
        // titles.
        if (mode == 0 && hasGuarantee) {
            viewTypes[counter] = TYPE_TITLE
            items[counter] = context.getString(R.string.label_guarantee_info)
            counter++

            viewTypes[counter] = TYPE_GUARANTEE_TYPE
            items[counter] = context.getString(R.string.label_guarantee_card_type)
            counter++

            viewTypes[counter] = TYPE_SPLIT_LINE
            items[counter] = null
            counter++

            viewTypes[counter] = TYPE_GUARANTEE_NUM
            items[counter] = context.getString(R.string.label_guarantee_card_num)
            counter++

            viewTypes[counter] = TYPE_SPLIT_LINE
            items[counter] = null
            counter++

            viewTypes[counter] = TYPE_GUARANTEE_DATE
            items[counter] = context.getString(R.string.label_guarantee_card_time)
            counter++

            viewTypes[counter] = TYPE_SPLIT_LINE
            items[counter] = null
            counter++

            viewTypes[counter] = TYPE_GUARANTEE_FIRST_NAME
            items[counter] = context.getString(R.string.label_guarantee_card_first_name)
            counter++

            viewTypes[counter] = TYPE_SPLIT_LINE
            items[counter] = null
            counter++

            viewTypes[counter] = TYPE_GUARANTEE_LAST_NAME
            items[counter] = context.getString(R.string.label_guarantee_card_last_name)
            counter++

            // split
            viewTypes[counter] = TYPE_SPLIT_NORMAL
            items[counter] = null
            counter++
        }

        // The title is followed by the speed row, the credit row, or both with a line between
        // them.
        if (mode == 0 && (roomInfo.can_speed_up || roomInfo.can_ali_pay)) {
            viewTypes[counter] = TYPE_TITLE
            items[counter] = "更多功能"
            counter++
            if (roomInfo.can_speed_up) {
                viewTypes[counter] = TYPE_SPEED
                items[counter] = null
                counter++
            }
            if (roomInfo.can_ali_pay) {
                if (roomInfo.can_speed_up) {
                    viewTypes[counter] = TYPE_SPLIT_LINE
                    items[counter] = null
                    counter++
                }
                viewTypes[counter] = TYPE_CREDIT
                items[counter] = null
                counter++
            }

            // split
            viewTypes[counter] = TYPE_SPLIT_NORMAL
            items[counter] = null
            counter++
        }

        // The invoice row is left out in mode 1, for is_btg rooms, and for hotels whose brand is
        // "yssjms".
        if (mode != 1 && "yssjms" != hotel.brand && !roomInfo.is_btg) {
            viewTypes[counter] = TYPE_INVOICE
            items[counter] = null
            counter++

            // split
            viewTypes[counter] = TYPE_SPLIT_NORMAL
            items[counter] = null
            counter++
        }

        // The purpose row is always present.
        viewTypes[counter] = TYPE_AIM
        items[counter] = null
        counter++

        // split
        viewTypes[counter] = TYPE_SPLIT_NORMAL
        items[counter] = null
        counter++

        // tip
        if (!roomInfo.hint.isNullOrEmpty()) {
            // The hint text is the tip row's payload; a null or empty hint adds no rows.
            viewTypes[counter] = TYPE_TIP
            items[counter] = roomInfo.hint!!
            counter++

            // split
            viewTypes[counter] = TYPE_SPLIT_NORMAL
            items[counter] = null
            counter++
        }

        // The space row always comes last.
        viewTypes[counter] = TYPE_SPACE
        items[counter] = null
        counter++

        return counter
    }

    /**
     * Several types share one layout (submit_item_option, submit_item_split, the guarantee
     * selector and input layouts) and differ only in their holder's bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_PRODUCT -> ProductHolder(inflater.inflate(R.layout.item_product, parent, false))
            TYPE_HEAD -> HeadHolder(inflater.inflate(R.layout.submit_item_head, parent, false))
            TYPE_CONTACT -> ContactHolder(inflater.inflate(R.layout.submit_item_option, parent, false))
            TYPE_COUPON -> CouponHolder(inflater.inflate(R.layout.submit_item_option, parent,
                    false))
            TYPE_CHECK -> CheckHolder(inflater.inflate(R.layout.submit_item_check, parent, false))
            TYPE_SPEED -> SpeedHolder(inflater.inflate(R.layout.submit_item_option, parent, false))
            TYPE_CREDIT -> CreditHolder(inflater.inflate(R.layout.submit_item_option, parent, false))
            TYPE_TITLE -> TitleHolder(inflater.inflate(R.layout.submit_item_title, parent, false))
            TYPE_AIM -> AimHolder(inflater.inflate(R.layout.submit_item_aim, parent, false))
            TYPE_INVOICE -> InvoiceHolder(inflater.inflate(R.layout.submit_item_option, parent, false))
            TYPE_TIP -> TipHolder(inflater.inflate(R.layout.submit_item_tip, parent, false))
            TYPE_SCORE_DESC -> ScoreDescHolder(inflater.inflate(R.layout.submit_item_desp, parent, false))
            TYPE_SPLIT_NORMAL -> SplitNormalHolder(inflater.inflate(R.layout.submit_item_split,
                    parent, false))
            TYPE_SPACE -> SpaceHolder(inflater.inflate(R.layout.submit_item_space,
                    parent, false))
            TYPE_SPLIT_LINE -> SplitLineHolder(inflater.inflate(R.layout.submit_item_split,
                    parent, false))
            TYPE_GUARANTEE_TYPE -> GuaranteeSelectorHolder(inflater.inflate(R.layout.submit_item_guarantee_selector, parent, false))
            TYPE_GUARANTEE_NUM -> CardNumberHolder(inflater.inflate(R.layout.submit_item_guarantee_input, parent, false))
            TYPE_GUARANTEE_DATE -> GuaranteeDateHolder(inflater.inflate(R.layout.submit_item_guarantee_selector, parent, false))
            TYPE_GUARANTEE_FIRST_NAME -> FirstNameHolder(inflater.inflate(R.layout.submit_item_guarantee_input, parent, false))
            TYPE_GUARANTEE_LAST_NAME -> LastNameHolder(inflater.inflate(R.layout.submit_item_guarantee_input, parent, false))
            TYPE_SCENIC_OPTION -> ScenicOptionHolder(inflater.inflate(R.layout.submit_item_option, parent, false))
            TYPE_SCENIC -> ScenicHolder(inflater.inflate(R.layout.submit_item_scenic, parent, false))
            TYPE_TICKET -> TicketHolder(inflater.inflate(R.layout.submit_item_ticket, parent, false))
            TYPE_SCENIC_MORE -> ScenicMoreHolder(inflater.inflate(R.layout.submit_item_scenic_more, parent, false))
            TYPE_CHECK_IN -> CheckInHolder(inflater.inflate(R.layout.submit_item_option, parent, false))
            else -> SplitLineHolder(inflater.inflate(R.layout.submit_item_split, parent, false))
        }
    }

    /**
     * Every holder created above extends BaseHolder, so the cast holds. The position's payload is
     * passed as is, and it is null for most rows.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as BaseHolder
        h.bind(items[position], context)
    }

    /**
     * Base for every row holder; rows without content keep an empty bind.
     */
    abstract class BaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        open fun bind(item: Any?, context: Context) {

        }
    }

    //HEAD
    inner class HeadHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Shows the hotel, the room, the stay dates and the night count, then clamps roomCount and
         * sets the plus and minus buttons. The bind itself writes roomCount back, so a value set
         * from outside is corrected here.
         */
        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<TextView>(R.id.order_hotel_name).text = hotel.name
            itemView.findViewById<TextView>(R.id.order_room_name).text = room.room_name
            // Entries 1 and 2 of the range are formatted as yyyy-MM-dd.
            val dates = DateRange.getRange()
            itemView.findViewById<TextView>(R.id.order_date).text = context.getString(
                    R.string.order_date_format,
                    HotelUtils.formatDate(dates[1], "yyyy-MM-dd"),
                    HotelUtils.formatDate(dates[2], "yyyy-MM-dd")
            )
            itemView.findViewById<TextView>(R.id.order_day).text = context.getString(
                    R.string.day_text_format,
                    roomInfo.info.size
            )
            itemView.findViewById<TextView>(R.id.num_text).text = roomCount.toString()
            // The checks run in order: cap at 3, cap at room.amount, lock to 1 in modeSingle, then
            // raise to at least 1. With room.amount 2 and roomCount 3 the result is 2 with plus
            // disabled. With room.amount 0 it ends at 1 with minus disabled.
            if (roomCount >= 3) {
                roomCount = 3
                itemView.findViewById<ImageButton>(R.id.num_add_btn).isEnabled = false
            }
            if (roomCount >= room.amount) {
                roomCount = room.amount
                itemView.findViewById<ImageButton>(R.id.num_add_btn).isEnabled = false
            }
            if (mode == modeSingle) {
                roomCount = 1
                itemView.findViewById<ImageButton>(R.id.num_add_btn).isEnabled = false
            }
            if (roomCount <= 1) {
                roomCount = 1
                itemView.findViewById<ImageButton>(R.id.num_dec_btn).isEnabled = false
            }
            // A tap re-enables both buttons, then applies the same caps. The full rebind after
            // onPriceChanged lets the coupon, speed, credit and score rows react to the new count.
            itemView.findViewById<ImageButton>(R.id.num_add_btn).setOnClickListener {
                roomCount++
                itemView.findViewById<ImageButton>(R.id.num_dec_btn).isEnabled = true
                itemView.findViewById<ImageButton>(R.id.num_add_btn).isEnabled = true
                if (roomCount >= 3) {
                    roomCount = 3
                    itemView.findViewById<ImageButton>(R.id.num_add_btn).isEnabled = false
                }
                if (roomCount >= room.amount) {
                    roomCount = room.amount
                    itemView.findViewById<ImageButton>(R.id.num_add_btn).isEnabled = false
                }
                onPriceChanged()
                notifyDataSetChanged()
            }
            itemView.findViewById<ImageButton>(R.id.num_dec_btn).setOnClickListener {
                // Going down only needs the lower bound, since decrementing cannot pass the upper
                // caps.
                roomCount--
                itemView.findViewById<ImageButton>(R.id.num_dec_btn).isEnabled = true
                itemView.findViewById<ImageButton>(R.id.num_add_btn).isEnabled = true
                if (roomCount <= 1) {
                    roomCount = 1
                    itemView.findViewById<ImageButton>(R.id.num_dec_btn).isEnabled = false
                }
                onPriceChanged()
                notifyDataSetChanged()
            }
        }
    }

    //CONTACT
    inner class ContactHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Shows userName and userPhone after passing the phone through HotelUtils.maskRange(3, 8,
         * ...).
         */
        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<TextView>(R.id.option_title).setText(R.string.label_contact_info)
            itemView.findViewById<TextView>(R.id.option_content).text =
                    "$userName ${HotelUtils.maskRange(3, 8, userPhone)}"
            itemView.setOnClickListener {
                // Taps are ignored while credit payment is on, so the contact can't be changed
                // then.
                if (!aliCredit) {
                    onContactClick()
                }
            }
        }
    }

    //SCENIC OPTION
    inner class ScenicOptionHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * A tap asks the host, through onScenicClick, to add a scenic order.
         */
        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<TextView>(R.id.option_title).setText(R.string.label_scenic_option)
            itemView.setOnClickListener {
                onScenicClick()
            }
        }
    }

    //SCENIC
    inner class ScenicHolder(itemView: View) : BaseHolder(itemView) {

        override fun bind(item: Any?, context: Context) {
            // The payload is the order object buildItemList stored for this position.
            item as JsonObject
            itemView.findViewById<TextView>(R.id.scenic_name).text =
                    item.get("product_name").asString
        }
    }

    //TICKET
    inner class TicketHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Shows one goods entry. Price and amount are shown as their raw strings, so "99.5" and
         * "3" give "¥99.5 x 3" followed by a unit.
         */
        override fun bind(item: Any?, context: Context) {
            item as JsonObject

            itemView.findViewById<TextView>(R.id.scenic_ticket_title).text =
                    item.get("goods_name").asString
            itemView.findViewById<TextView>(R.id.scenic_ticket_date).text =
                    item.get("visit_date").asString
            itemView.findViewById<TextView>(R.id.scenic_ticket_num).text =
                    "¥" + item.get("price").asString + " x " + item.get("amount").asString + "张"
            itemView.findViewById<TextView>(R.id.scenic_person).text =
                    "游玩人: ${item.get("name").asString}  ${item.get("phone").asString} "
            // The payload doesn't record which order it came from, so removal is tried on every
            // order's goods array. Orders left without goods are gathered first and removed
            // afterwards, which avoids changing scenicOrders while iterating over it.
            itemView.findViewById<ImageView>(R.id.img_ticket_delete).setOnClickListener { view ->
                scenicOrders.forEach {
                    it.asJsonObject.get("goods").asJsonArray.remove(item)
                }
                val emptyOrders = scenicOrders.filter {
                    it.asJsonObject.get("goods").asJsonArray.size() == 0
                }
                emptyOrders.forEach {
                    scenicOrders.remove(it)
                }
                // When the last order goes, the coupon amount stashed by CouponHolder comes back
                // and the stash is cleared.
                if (scenicOrders.size() == 0) {
                    couponAmount = savedCouponAmount
                    savedCouponAmount = 0
                }
                onPriceChanged()
                // refreshItems is needed because the row count shrinks.
                refreshItems()
            }
        }
    }

    //MORE
    inner class ScenicMoreHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Tapping the add-more row also goes to onScenicClick.
         */
        override fun bind(item: Any?, context: Context) {

            itemView.setOnClickListener { view ->
                onScenicClick()
            }
        }
    }

    //COUPON
    inner class CouponHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Picks the coupon text by precedence: more than one room first, then speed mode, then
         * scenic orders, then whether roomInfo has coupons and one is chosen.
         */
        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<TextView>(R.id.option_title).setText(R.string.label_coupon)
            if (roomCount > 1) {
                itemView.findViewById<TextView>(R.id.option_content).text =
                        context.getString(R.string.warning_can_not_use_coupon)
                itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                        ResourcesCompat.getColor(context.resources, R.color.gray_text_color,
                                context.theme))
            } else {
                if (speedEnabled) {
                    itemView.findViewById<TextView>(R.id.option_content).text =
                            context.getString(R.string.label_order_speed_coupon)
                    itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                            ResourcesCompat.getColor(context.resources, R.color.gray_text_color,
                                    context.theme))
                } else if (scenicOrders.size() > 0) {
                    itemView.findViewById<TextView>(R.id.option_content).text =
                            context.getString(R.string.label_order_scenic_coupon)
                    // Binding this row while scenic orders exist moves any coupon amount into
                    // savedCouponAmount and zeroes couponAmount, so the price loses the coupon
                    // while those orders exist.
                    if (couponAmount > 0) {
                        savedCouponAmount = couponAmount
                    }
                    couponAmount = 0
                    itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                            ResourcesCompat.getColor(context.resources, R.color.gray_text_color,
                                    context.theme))
                } else {
                    if (roomInfo.coupons.isNotEmpty()) {
                        // has coupon
                        if (couponAmount > 0) {
                            // A chosen coupon shows its amount through price_format.
                            itemView.findViewById<TextView>(R.id.option_content).text =
                                    context.getString(R.string.price_format, couponAmount)
                            itemView.findViewById<TextView>(R.id.option_content).visibility =
                                    View.VISIBLE
                            itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                                    ResourcesCompat.getColor(context.resources,
                                            R.color.price_text_color,
                                            context.theme))
                            itemView.findViewById<ImageView>(R.id.option_tag).visibility =
                                    View.VISIBLE
                            itemView.findViewById<ImageView>(R.id.option_tag)
                                    .setImageResource(R.drawable.ic_arrow_right_gray)
                        } else {
                            itemView.findViewById<TextView>(R.id.option_content).text =
                                    context.getString(R.string.label_has_coupon)
                            itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                                    ResourcesCompat.getColor(context.resources,
                                            R.color.warning_text_color, context.theme))
                            itemView.findViewById<ImageView>(R.id.option_tag).visibility =
                                    View.VISIBLE
                            itemView.findViewById<ImageView>(R.id.option_tag)
                                    .setImageResource(R.drawable.ic_arrow_right_gray)
                        }
                    } else {
                        itemView.findViewById<TextView>(R.id.option_content).text =
                                context.getString(R.string.label_order_no_coupon)
                        itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                                ResourcesCompat.getColor(context.resources,
                                        R.color.gray_text_color, context.theme))
                    }
                }
            }
            // The row is tappable only with one room, no speed mode, at least one coupon and no
            // scenic orders.
            itemView.isEnabled = !speedEnabled && roomCount == 1
                    && roomInfo.coupons.isNotEmpty() && scenicOrders.size() <= 0
            itemView.setOnClickListener {
                onCouponSelect(scenicSelection, selectedItems, ticketsByDate, dateKeys, couponAmount)
            }
        }
    }

    //CHECK
    inner class CheckHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Decides whether the score deduction can be used and, if so, which option applies. It
         * resets scoreOptionIndex first, so any branch that doesn't choose an option leaves
         * computeTotalPrice without a score deduction, even if scoreChecked stays true.
         */
        override fun bind(item: Any?, context: Context) {
            scoreOptionIndex = -1
            var enable = false
            // The deduction limit is compared with option prices. The options array must be
            // non-null and non-empty, which buildItemList checks before adding this row.
            val deduct = calculateScoreDeduction()
            val array = roomInfo.score_rule!!.options!!
            // Sorts the options in place by price, highest first. This reorders roomInfo's own
            // array, so after any bind here, array.last() is the cheapest option and
            // scoreOptionIndex refers to this sorted order.
            Arrays.sort(array, 0, array.size) { o1, o2 -> o2.price - o1.price }
            // Below the cheapest option's price, no option fits at all.
            if (deduct < array.last().price) {
                // 所选房型积分抵扣金额未达到最低兑换金额
                itemView.findViewById<TextView>(R.id.check_content)?.setTextColor(
                        ResourcesCompat.getColor(context.resources, R.color.gray_text_color,
                                context.theme))
                itemView.findViewById<TextView>(R.id.check_content)
                        ?.setText(context.getString(R.string.label_submit_score_enough))
                scorePrice = 0
            } else {
                // 积分不足
                if (user!!.points < array.last().score) {
                    // Reached when the limit fits at least the cheapest option but the user's
                    // points don't cover its score. user must be non-null here, as the !! above
                    // requires.
                    itemView.findViewById<TextView>(R.id.check_content)?.setTextColor(
                            ResourcesCompat.getColor(context.resources, R.color.gray_text_color,
                                    context.theme))
                    itemView.findViewById<TextView>(R.id.check_content)
                            ?.setText(context.getString(R.string.label_submit_score_user,
                                    array.last().score))
                    scorePrice = 0
                } else {
                    // 不可使用
                    if (speedEnabled || aliCredit || productCounts.isNotEmpty()
                            || scenicOrders.size() != 0) {
                        // Products, speed mode, credit and scenic orders each block the deduction,
                        // and only the first matching reason in that order is shown. For products,
                        // the reason names the first product in yx_products order that has a
                        // count.
                        var reason = ""
                        if (productCounts.isNotEmpty()) {
                            roomInfo.yx_products.firstOrNull { productCounts.contains(it) }?.let {
                                reason = context.getString(R.string.label_submit_score_product, it.name)
                            }
                        } else if (speedEnabled) {
                            reason = context.getString(R.string.label_submit_score_speed)
                        } else if (aliCredit) {
                            reason = context.getString(R.string.label_submit_score_credit)
                        } else if (scenicOrders.size() != 0) {
                            reason = context.getString(R.string.label_submit_score_scenic)
                        }
                        itemView.findViewById<TextView>(R.id.check_content)?.setTextColor(
                                ResourcesCompat.getColor(context.resources, R.color.gray_text_color,
                                        context.theme))
                        itemView.findViewById<ImageView>(R.id.check_checker)
                                ?.setImageResource(R.drawable.check_btn_close)
                        itemView.findViewById<TextView>(R.id.check_content)?.setText(reason)
                        scorePrice = 0
                        onPriceChanged()
                    } else {
                        // can be use
                        var recommand = 0
                        if (deduct < array.last().price) {
                            recommand = 0
                        } else {
                            // Walks from the most to the least expensive option, taking each one
                            // whose price fits the limit and stopping at the first one the user's
                            // points also cover. With prices 50, 30, 10, scores 5000, 3000, 1000,
                            // a limit of 40 and 2000 points: index 0 is skipped, index 1 fits but
                            // costs too many points, and index 2 is chosen.
                            for (i in 0..(array.size - 1)) {
                                if (deduct >= array[i].price) {
                                    recommand = i
                                    if (array[i].score <= (user?.points ?: 0)) {
                                        break
                                    }
                                }
                            }
                        }

                        itemView.findViewById<TextView>(R.id.check_content)?.setTextColor(
                                ResourcesCompat.getColor(context.resources, R.color.normal_text_color,
                                        context.theme))
                        itemView.findViewById<TextView>(R.id.check_content)
                                ?.setText(context.getString(R.string.order_score_reco_format,
                                        array[recommand].score.toString(), array[recommand].price.toString()))
                        // Only a checked row applies the recommended option. Either way
                        // onPriceChanged runs, so the total follows.
                        if (scoreChecked) {
                            scorePrice = array[recommand].price
                            scoreOptionIndex = recommand
                            itemView.findViewById<ImageView>(R.id.check_checker)
                                    ?.setImageResource(R.drawable.check_btn_open)
                            onPriceChanged()
                        } else {
                            scorePrice = 0
                            scoreOptionIndex = -1
                            itemView.findViewById<ImageView>(R.id.check_checker)
                                    ?.setImageResource(R.drawable.check_btn_close)
                            onPriceChanged()
                        }
                    }
                }
            }
            // The row is tappable under the same conditions that let an option be chosen.
            enable = deduct >= array.last().price && user?.points
                    ?: 0 >= array.last().score
                    && !speedEnabled && !aliCredit && productCounts.isEmpty() && scenicOrders.size() == 0
            itemView.isEnabled = enable
            itemView.setOnClickListener {
                // Toggling only flips the flag. The full rebind reruns the logic above, which
                // picks the option and updates scoreOptionIndex before the price is recomputed.
                scoreChecked = !scoreChecked
                notifyDataSetChanged()
                onPriceChanged()
            }
        }
    }

    //PRODUCT
    inner class ProductHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Binds a product with its count and its plus and minus buttons. num is a copy of the
         * stored count captured by both listeners; each tap writes it back to productCounts and
         * rebinds every row.
         */
        override fun bind(item: Any?, context: Context) {
            item as BookingInfo.YxProduct?
            if (item != null) {
                itemView.findViewById<TextView>(R.id.product_name_text).text = item.name
                itemView.findViewById<TextView>(R.id.product_price_text).text = item.price_desc
                itemView.findViewById<ImageButton>(R.id.product_desp_btn).tag = item
                itemView.findViewById<ImageButton>(R.id.product_desp_btn).setOnClickListener {
                    val yx = it.tag as BookingInfo.YxProduct?
                    if (yx != null) {
                        onProductDescClick(yx)
                    }
                }

                var num = productCounts[item] ?: 0

                // While scenic orders exist, binding any product row clears every product count
                // and disables the buttons. The price therefore drops all products once a product
                // row is bound.
                if (scenicOrders.size() != 0) {
                    itemView.findViewById<ImageButton>(R.id.dec_btn).isEnabled = false
                    itemView.findViewById<ImageButton>(R.id.add_btn).isEnabled = false
                    num = 0
                    productCounts.clear()
                    onPriceChanged()
                    itemView.findViewById<TextView>(R.id.product_num_text).text = num.toString()
                    itemView.findViewById<TextView>(R.id.product_tip_text).visibility =
                            if (item.tip.isNotEmpty()) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                    itemView.findViewById<TextView>(R.id.product_tip_text).text = item.tip
                } else {
                    itemView.findViewById<TextView>(R.id.product_num_text).text = num.toString()
                    itemView.findViewById<TextView>(R.id.product_tip_text).visibility =
                            if (item.tip.isNotEmpty()) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                    itemView.findViewById<TextView>(R.id.product_tip_text).text = item.tip

                    // Minus is enabled only when the count is above 0. A count that reaches 0
                    // removes the entry instead of storing 0.
                    itemView.findViewById<ImageButton>(R.id.dec_btn).isEnabled = num > 0
                    itemView.findViewById<ImageButton>(R.id.dec_btn).setOnClickListener { view ->
                        MobclickAgent.onEvent(context, "book_submit_yx_dec")
                        num--
                        if (num <= 0) {
                            num = 0
                            productCounts.remove(item)
                        } else {
                            productCounts[item] = num
                        }
                        onPriceChanged()
                        notifyDataSetChanged()
                    }

                    // Plus is disabled at item.amount and while credit payment is on. With an
                    // amount of 2, taps go 0, 1, 2 and then stop.
                    itemView.findViewById<ImageButton>(R.id.add_btn).isEnabled =
                            !(num >= item.amount || aliCredit)

                    itemView.findViewById<ImageButton>(R.id.add_btn).setOnClickListener { view ->
                        MobclickAgent.onEvent(context, "book_submit_yx_add")
                        num++
                        if (num >= item.amount) {
                            num = item.amount
                        }
                        productCounts[item] = num
                        onPriceChanged()
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    //SPEED
    inner class SpeedHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Shows speed mode as on or off, with user.score_speed_times formatted to one decimal
         * ("1.0" when there is no user). More than one room replaces the text with an error and
         * disables the row.
         */
        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<TextView>(R.id.option_title).setText(R.string.label_speed_title)
            if (speedEnabled) {
                itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                        ResourcesCompat.getColor(context.resources, R.color.special_text_color,
                                context.theme))
                itemView.findViewById<TextView>(R.id.option_content).setText(R.string.label_speed_open)
            } else {
                itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                        ResourcesCompat.getColor(context.resources, R.color.gray_text_color,
                                context.theme))
                itemView.findViewById<TextView>(R.id.option_content).text =
                        context.getString(R.string.label_speed_tip, String.format("%.1f",
                                user?.score_speed_times ?: 1f))
            }
            if (roomCount > 1) {
                itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                        ResourcesCompat.getColor(context.resources, R.color.warning_text_color,
                                context.theme))
                itemView.findViewById<TextView>(R.id.option_content)
                        .setText(R.string.label_speed_error)
            }
            itemView.isEnabled = roomCount <= 1
            itemView.setOnClickListener {
                // The current flag goes to the host, which decides whether to change speedEnabled,
                // and the rebind shows the result.
                onSpeedClick(speedEnabled)
                notifyDataSetChanged()
            }
        }
    }

    //CREDIT
    inner class CreditHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Shows the promo line only when ali_credit_promo has text, then the on or off state, then
         * any error, which also disables the row.
         */
        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<TextView>(R.id.option_title).setText(R.string.label_credit_title)
            if (roomInfo.ali_credit_promo.isNullOrEmpty()) {
                itemView.findViewById<TextView>(R.id.option_promo_text).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.option_promo_text).text = ""
            } else {
                itemView.findViewById<TextView>(R.id.option_promo_text).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.option_promo_text).text =
                        roomInfo.ali_credit_promo
            }
            if (aliCredit) {
                itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                        ResourcesCompat.getColor(context.resources, R.color.special_text_color,
                                context.theme))
                itemView.findViewById<TextView>(R.id.option_content).setText(R.string.label_speed_open)
            } else {
                itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                        ResourcesCompat.getColor(context.resources, R.color.gray_text_color,
                                context.theme))
                itemView.findViewById<TextView>(R.id.option_content).text =
                        context.getString(R.string.label_credit_tip)
            }
            // Only the first failing condition is shown: 9 or more nights, then more than one
            // room, then products or scenic orders. With 10 nights and 2 rooms, only the nights
            // message appears.
            val error = if (roomInfo.info.size >= 9) {
                R.string.label_credit_error_larger_9
            } else if (roomCount > 1) {
                R.string.label_credit_error_larger_2
            } else if (productCounts.size > 0 || scenicOrders.size() > 0) {
                R.string.label_credit_error_yx
            } else {
                0
            }
            if (error != 0) {
                itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                        ResourcesCompat.getColor(context.resources, R.color.warning_text_color,
                                context.theme))
                itemView.findViewById<TextView>(R.id.option_content).setText(error)
            }
            itemView.isEnabled = error == 0
            itemView.setOnClickListener {
                // The current state is passed out. The adapter changes aliCredit only through
                // setCreditEnabled.
                onCreditClick(aliCredit)
            }
        }
    }

    //AIM
    inner class AimHolder(itemView: View) : BaseHolder(itemView) {

        override fun bind(item: Any?, context: Context) {
            // Each tab clears all three markers, then either selects its own purpose or clears it
            // if it was already selected. purpose holds at most one value.
            itemView.findViewById<FrameLayout>(R.id.aim_tab_business).setOnClickListener {
                itemView.findViewById<ImageView>(R.id.aim_business_tag).isSelected = false
                itemView.findViewById<ImageView>(R.id.aim_travel_tag).isSelected = false
                itemView.findViewById<ImageView>(R.id.aim_meet_tag).isSelected = false
                if (purpose == "business") {
                    purpose = ""
                } else {
                    purpose = "business"
                    itemView.findViewById<ImageView>(R.id.aim_business_tag).isSelected = true
                }
            }
            itemView.findViewById<FrameLayout>(R.id.aim_tab_travel).setOnClickListener {
                itemView.findViewById<ImageView>(R.id.aim_business_tag).isSelected = false
                itemView.findViewById<ImageView>(R.id.aim_travel_tag).isSelected = false
                itemView.findViewById<ImageView>(R.id.aim_meet_tag).isSelected = false
                if (purpose == "travel") {
                    purpose = ""
                } else {
                    purpose = "travel"
                    itemView.findViewById<ImageView>(R.id.aim_travel_tag).isSelected = true
                }
            }
            itemView.findViewById<FrameLayout>(R.id.aim_tab_rest).setOnClickListener {
                itemView.findViewById<ImageView>(R.id.aim_business_tag).isSelected = false
                itemView.findViewById<ImageView>(R.id.aim_travel_tag).isSelected = false
                itemView.findViewById<ImageView>(R.id.aim_meet_tag).isSelected = false
                if (purpose == "rest") {
                    purpose = ""
                } else {
                    purpose = "rest"
                    // The "rest" purpose is shown with the aim_meet_tag marker.
                    itemView.findViewById<ImageView>(R.id.aim_meet_tag).isSelected = true
                }
            }
        }
    }

    //guarantee
    inner class GuaranteeSelectorHolder(itemView: View) : BaseHolder(itemView) {
        /**
         * The title payload is rendered as HTML, and the content is the card type chosen so far.
         */
        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<TextView>(R.id.guarantee_selector_content).text = guaranteeCardType
            itemView.findViewById<TextView>(R.id.guarantee_selector_title).text = HotelUtils.fromHtml(item?.toString()
                    ?: "")

            itemView.setOnClickListener {
                // The same dialog instance is shown on every tap.
                typeDialog.show()
            }
        }

    }

    inner class CardNumberHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Runs once per holder, so the hint, the filter and the watcher survive recycling and bind
         * only swaps the text.
         */
        init {
            itemView.findViewById<EditText>(R.id.guarantee_input_content)
                    .setHint(context.getString(R.string.label_guarantee_card_num_hint))
            // CardKeyListener is installed only as an input filter, screening each insertion.
            val filters = arrayOf<InputFilter>(CardKeyListener())
            itemView.findViewById<EditText>(R.id.guarantee_input_content).inputType =
                    InputType.TYPE_CLASS_DATETIME
            itemView.findViewById<EditText>(R.id.guarantee_input_content).filters = filters
            itemView.findViewById<EditText>(R.id.guarantee_input_content).addTextChangedListener(
                    object : TextWatcher {
                        // The start of the latest change, recorded by beforeTextChanged.
                        private var index = 0
                        override fun afterTextChanged(s: Editable?) {
                            // formatCardNumber edits the same Editable, which fires this watcher
                            // again, and the flag stops that nested call from formatting a second
                            // time. The filter also reads the flag so that formatting may insert
                            // spaces.
                            if (!formatting) {
                                formatting = true
                                formatCardNumber(s!!, index)
                                formatting = false
                            }
                            // The number is saved once the edit and its formatting are applied.
                            guaranteeCardNum = s!!.toString()
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                            // Remembers where the change starts so formatCardNumber knows where to
                            // cut surplus chars.
                            index = start
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                        }
                    }
            )
        }

        override fun bind(item: Any?, context: Context) {
            // setText fires the watcher, which reformats the stored number and saves it back.
            itemView.findViewById<EditText>(R.id.guarantee_input_content).setText(guaranteeCardNum)
            itemView.findViewById<TextView>(R.id.guarantee_input_title).text = item?.toString() ?: ""
        }

        /**
         * Declared after the init block. The listeners read it only later, when the text changes.
         */
        private var formatting = false

        // Regroups the digits into blocks of four separated by single spaces.
        private fun formatCardNumber(editable: Editable, index: Int) {
            // Example: typing 5 digits gives "12345". Five digits need (5 - 1) / 4 = 1 space, so
            // one space is appended to reach 6 chars, and the rewrite loop produces "1234 5".
            // Deleting the 5 leaves "1234 " with 4 digits and 0 spaces needed, so one char is cut
            // at the end and the text becomes "1234".
            val text = editable.toString()
            val real = text.replace(" ".toRegex(), "")
            var space = 0
            if (real.length - 1 > 0) {
                space = (real.length - 1) / 4
            }
            val builder = StringBuilder()

            // Pads with spaces when the text is shorter than digits plus spaces; the loop below
            // overwrites these slots.
            for (i in 0 until (real.length + space - editable.length)) {
                builder.append(" ")
            }
            editable.append(builder)

            // When the text is too long, the surplus is cut at the change position, or from the
            // end when the change was at or past the end.
            if (real.length + space - editable.length < 0) {
                val count = editable.length - real.length - space
                val dst = if (index >= editable.length) {
                    editable.length - count
                } else {
                    index
                }
                editable.delete(dst, dst + count)
            }
            var realIndex = 0
            // Every fifth position (index 4, 9, 14, ...) gets a space and the rest take the digits
            // in order. The length set above must therefore equal digits plus spaces exactly.
            for (i in 0..(editable.length - 1)) {
                if (i % 5 == 4) {

                    editable.replace(i, i + 1, " ")
                } else {
                    editable.replace(i, i + 1, real[realIndex].toString())
                    realIndex++
                }
            }
        }

        /**
         * Accepts only digits and spaces.
         */
        private inner class CardKeyListener : NumberKeyListener() {

            private val acceptedChars = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ')
            private val maxLength = 39

            override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence {
                // The parent returns null when it keeps the input unchanged, so null means the
                // whole inserted range stays.
                var tmp = super.filter(source, start, end, dest, dstart, dend)
                if (tmp == null)
                    tmp = source!!.subSequence(start, end)

                val depre = dest!!.subSequence(0, dstart).toString()
                val dep = depre + tmp + dest.subSequence(dend, dest.length)
                val length = dep.length
                // The whole insertion is dropped if the resulting text would pass 39 chars. A lone
                // typed space is dropped unless formatCardNumber is inserting it.
                if (length > maxLength) {
                    tmp = ""
                } else if (tmp == " " && !formatting) {
                    tmp = ""
                }
                return tmp
            }

            override fun getInputType(): Int {
                return InputType.TYPE_CLASS_NUMBER
            }

            override fun getAcceptedChars(): CharArray {
                return acceptedChars
            }
        }

    }

    inner class GuaranteeDateHolder(itemView: View) : BaseHolder(itemView) {
        /**
         * The title payload is rendered as HTML, and the content is guaranteeDate, which is empty
         * until a date is picked.
         */
        override fun bind(item: Any?, context: Context) {

            itemView.findViewById<TextView>(R.id.guarantee_selector_title).text = HotelUtils.fromHtml(item?.toString()
                    ?: "")
            itemView.findViewById<TextView>(R.id.guarantee_selector_content).text = guaranteeDate

            itemView.setOnClickListener {
                // Preloads the dialog with the stored month and year, both 0 before any pick.
                dateDialog.monthValue = guaranteeMonth
                dateDialog.yearValue = guaranteeYear
                dateDialog.show()
            }

        }

    }

    /**
     * Same pattern as the card number holder without the formatting: the watcher keeps
     * guaranteeName equal to the trimmed text.
     */
    inner class FirstNameHolder(itemView: View) : BaseHolder(itemView) {

        init {
            itemView.findViewById<EditText>(R.id.guarantee_input_content)
                    .setHint(context.getString(R.string.label_guarantee_card_first_hint))
            itemView.findViewById<EditText>(R.id.guarantee_input_content).addTextChangedListener(
                    object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                            guaranteeName = s!!.toString().trim()
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                        }
                    }
            )
        }

        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<EditText>(R.id.guarantee_input_content).setText(guaranteeName)
            itemView.findViewById<TextView>(R.id.guarantee_input_title).text = item?.toString() ?: ""
        }

    }

    /**
     * Stores its trimmed text in guaranteeCardTime and reads it back from there on bind.
     */
    inner class LastNameHolder(itemView: View) : BaseHolder(itemView) {
        init {
            itemView.findViewById<EditText>(R.id.guarantee_input_content)
                    .setHint(context.getString(R.string.label_guarantee_card_last_hint))
            itemView.findViewById<EditText>(R.id.guarantee_input_content).addTextChangedListener(
                    object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                            guaranteeCardTime = s!!.toString().trim()
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                        }
                    }
            )
        }

        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<EditText>(R.id.guarantee_input_content).setText(guaranteeCardTime)
            itemView.findViewById<TextView>(R.id.guarantee_input_title).text = item?.toString() ?: ""
        }

    }

    //checkin
    inner class CheckInHolder(itemView: View) : BaseHolder(itemView) {

        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<TextView>(R.id.option_title).setText(R.string.label_order_check_in_time)
            if (checkInHour < 9) {
                checkInHour = 9
            }
            if (checkInHour > 16) {
                checkInHour = 16
            }
            itemView.findViewById<TextView>(R.id.option_content).text = context.getString(R.string.time_format, checkInHour)
            itemView.setOnClickListener {
                onCheckInTimeClick()
            }
        }
    }

    //INVOICE
    inner class InvoiceHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Without an invoice, the hint is shown in gray; otherwise invoice_head is shown in the
         * normal color. A tap always goes to onInvoiceClick.
         */
        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<TextView>(R.id.option_title).setText(R.string.label_invoice)
            if (invoice == null) {
                itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                        ResourcesCompat.getColor(context.resources, R.color.gray_text_color,
                                context.theme))
                itemView.findViewById<TextView>(R.id.option_content)
                        .setText(R.string.label_invoice_hint)
            } else {
                itemView.findViewById<TextView>(R.id.option_content).setTextColor(
                        ResourcesCompat.getColor(context.resources, R.color.normal_text_color,
                                context.theme))
                itemView.findViewById<TextView>(R.id.option_content).text =
                        invoice?.invoice_head ?: ""
            }
            itemView.setOnClickListener {
                onInvoiceClick()
            }
        }
    }

    //TIP
    inner class TipHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * The hint payload is rendered as HTML.
         */
        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<TextView>(R.id.submit_tip_text).text =
                    HotelUtils.fromHtml(item?.toString() ?: "")
        }
    }

    //Score Description
    inner class ScoreDescHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Sorts the options in place by price, highest first, as CheckHolder does, so [0] is the
         * most expensive. When its score is above 0, the text adds that score and price to the
         * user's points. Otherwise only the points are shown, which are 0 with no user.
         */
        override fun bind(item: Any?, context: Context) {
            val options = roomInfo.score_rule!!.options!!
            Arrays.sort(options, 0, options.size) { o1, o2 -> o2.price - o1.price }

            if (roomInfo.score_rule != null && roomInfo.score_rule!!.options != null
                    && roomInfo.score_rule!!.options!![0].score > 0) {
                itemView.findViewById<TextView>(R.id.desp_text).text =
                        "总积分: ${user?.points
                                ?: 0} 本次最多可以用${roomInfo.score_rule!!.options!![0].score}积分" +
                                "兑换${roomInfo.score_rule!!.options!![0].price}元"
            } else {
                itemView.findViewById<TextView>(R.id.desp_text).text = "总积分: ${user?.points ?: 0}"
            }
            itemView.setOnClickListener {
                onScoreClick()
            }
        }
    }

    //Title
    inner class TitleHolder(itemView: View) : BaseHolder(itemView) {

        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<TextView>(R.id.submit_title_text).text = item?.toString() ?: ""
        }
    }

    //Split normal
    inner class SplitNormalHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Both split types share one layout; this one shows split_normal and hides split_line.
         */
        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<View>(R.id.split_normal).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.split_line).visibility = View.GONE
        }
    }

    //Split line
    inner class SplitLineHolder(itemView: View) : BaseHolder(itemView) {

        /**
         * Shows split_line and hides split_normal. This holder is also used for any unknown view
         * type.
         */
        override fun bind(item: Any?, context: Context) {
            itemView.findViewById<View>(R.id.split_normal).visibility = View.GONE
            itemView.findViewById<View>(R.id.split_line).visibility = View.VISIBLE
        }
    }

    inner class SpaceHolder(itemView: View) : BaseHolder(itemView) {
        override fun bind(item: Any?, context: Context) {
        }

    }

    /**
     * Stores a picked card type and rebinds every row, so the selector shows it.
     */
    class SetFieldAndRefresh(private val adapter: OrderAdapter3) : Function1<String, Unit> {
        override fun invoke(p1: String) {
            adapter.guaranteeCardType = p1
            adapter.notifyDataSetChanged()
        }

    }

    /**
     * Stores month p1 and year p2 and formats each with %02d, so 3 and 27 give "03/27". Longer
     * values are not cut, so a year of 2027 gives "03/2027".
     */
    class DateFormatCallback(private val adapter: OrderAdapter3) : Function2<Int, Int, Unit> {
        override fun invoke(p1: Int, p2: Int) {
            adapter.guaranteeMonth = p1
            adapter.guaranteeYear = p2
            val month = String.format("%02d", p1)
            val year = String.format("%02d", p2)
            adapter.guaranteeDate = "$month/$year"
            adapter.notifyDataSetChanged()
        }
    }

    internal object ToggleCallback : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {

        }
    }

    internal object FourMapListCallback : Function5<HashMap<*, *>, ArrayList<*>, HashMap<*, *>, HashMap<*, *>, Int, Unit> {
        override fun invoke(
            p1: HashMap<*, *>,
            p2: ArrayList<*>,
            p3: HashMap<*, *>,
            p4: HashMap<*, *>,
            p5: Int
        ) {
        }
    }

    internal object CloseCallback : Function0<Unit> {
        override fun invoke() {

        }
    }

    internal object ClearCallback : Function0<Unit> {
        override fun invoke() {

        }

    }

    internal object ConfirmCallback : Function0<Unit> {
        override fun invoke() {

        }

    }

    internal object DismissCallback : Function0<Unit> {
        override fun invoke() {

        }

    }
    internal object CancelCallback : Function0<Unit> {
        override fun invoke() {

        }
    }

    internal object ItemConsumer : Function1<BookingInfo.YxProduct, Unit> {
        override fun invoke(p1: BookingInfo.YxProduct) {

        }

    }

    internal object BooleanNoOpCallback : Function1<Boolean, Unit> {
        override fun invoke(p1: Boolean) {
        }
    }

    internal object ResetCallback : Function0<Unit> {
        override fun invoke() {
        }
    }
}
