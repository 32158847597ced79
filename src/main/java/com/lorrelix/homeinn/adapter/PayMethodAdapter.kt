/*
 * Drives the list of payment choices for one order as a RecyclerView adapter. buildItems turns the
 * current order into two maps keyed by position, one of view types and one of bound objects. Its
 * return value has to be stored in count, because getItemCount reads only that field. Each inner
 * holder binds one row type and shares adapter state: the head row writes payableTotal, the wallet
 * row keeps walletAmount and walletChecked in step with its input, and the method rows write
 * selectedType. Clicking a method row reports the new type through payTypeListener and calls
 * notifyDataSetChanged, so every row rebinds from that shared state.
 */
package com.lorrelix.homeinn.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.NumberKeyListener
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.Order2 as Order
import com.lorrelix.homeinn.util.HotelUtils

/**
 * The adapter keeps no list of its own. Every row is found by its position in viewTypes and items,
 * which buildItems fills. displayMetrics is used only to turn the spacer height from dp into
 * pixels.
 */
class PayMethodAdapter constructor(private val context: Context,
                                           private val displayMetrics: DisplayMetrics)
    : RecyclerView.Adapter<PayMethodAdapter.BaseHolder>() {

    /**
     * The view-type values are only keys, returned by getItemViewType and matched in
     * onCreateViewHolder, so each one must stay distinct. The public pay-type codes are a separate
     * set, compared with selectedType and passed to payTypeListener.
     */
    companion object {
        private val EVENT_VIEW_TYPE = 0x0110
        private val HEAD_VIEW_TYPE = 0x0001
        private val EXTRA_WALLET_VIEW_TYPE = 0x0010
        private val TITLE_VIEW_TYPE = 0x0020
        private const val SECTION_VIEW_TYPE = 0x0021
        private val ALIPAY_VIEW_TYPE = 0x0022
        private val WECHAT_VIEW_TYPE = 0x0023
        private val WALLET_VIEW_TYPE = 0x0024
        private val UNION_VIEW_TYPE = 0x0025
        private val CREDIT_VIEW_TYPE = 0x0026
        /**
         * Also used for any unknown view type, including the -1 that getItemViewType returns for
         * an unmapped position.
         */
        private val SPACE_VIEW_TYPE = 0x0100

        /**
         * The outside listener receives these codes. -1 is used beside them to mean that no method
         * is chosen.
         */
        val alipayPayType = 0x2001
        val wechatPayType = 0x2002
        val walletPayType = 0x2003
        val unionPayType = 0x2004
        val creditPayType = 0x2005
    }

    /**
     * Created once from the constructor context and reused for every row that onCreateViewHolder
     * inflates.
     */
    private val inflater = LayoutInflater.from(context)

    /**
     * Maps each position to its view type. buildItems clears and refills it on every call.
     */
    private val viewTypes = HashMap<Int, Int>()

    /**
     * Maps each position to the object its holder binds. Spacer and title rows store null, and
     * every other row stores the order itself.
     */
    private val items = HashMap<Int, Any?>()

    private val headerTypes = HashMap<Int, Int>()

    /**
     * Must equal the last value returned by buildItems. If order changes and this is not updated,
     * RecyclerView will ask for positions that no longer exist in the maps, or miss new ones.
     */
    var count: Int = 0

    /**
     * Read by the head row on each bind to show or hide its detail button.
     */
    var detailVisible = false

    var isNewOrder = false

    /**
     * buildItems reads this field. Assigning it alone changes no rows until buildItems runs again
     * and count is updated.
     */
    var order: Order? = null

    /**
     * Only its balance is read, for the wallet description text, and a null user shows 0.
     */
    var userInfo: MemberInfo? = null

    /**
     * Each callback defaults to a no-op, so rows can be clicked safely before the chained setters
     * run.
     */
    var onWalletRuleClick: (String) -> Unit = {}

    var onDetailClick: (Order) -> Unit = {}

    var payTypeListener: (payType: Int) -> Unit = {}

    // The payment screen sets the three callbacks in one chain right after construction.
    fun onPayTypeSelected(listener: (payType: Int) -> Unit): PayMethodAdapter {
        payTypeListener = listener
        return this
    }

    fun onDetailClick(listener: (Order) -> Unit): PayMethodAdapter {
        onDetailClick = listener
        return this
    }

    fun onWalletRuleClick(listener: (String) -> Unit): PayMethodAdapter {
        onWalletRuleClick = listener
        return this
    }

    /**
     * Holds one of the pay-type codes, or -1 when none is chosen. Each method row compares it with
     * its own code on bind to light its checker.
     */
    var selectedType = -1

    /**
     * Set by the wallet row's toggle and forced off by that row's bind when wallet use is not
     * possible. It changes the title text, disables the credit row and changes the priority order
     * in initSelectedType.
     */
    var walletChecked = false

    /**
     * Upper limit for the typed wallet amount. When it is 0, the wallet row hides its toggle and
     * clears walletChecked.
     */
    var maxWalletAmount = 0

    /**
     * Kept in step with the wallet input by its TextWatcher. The title shows payableTotal minus
     * this value as the amount still to pay.
     */
    var walletAmount = 0

    init {
        // order is still null at this point, so the adapter starts with 0 items until order is set
        // and buildItems runs again.
        count = buildItems()
    }

    /**
     * Hands each holder the object stored for its position, which is null for spacer and title
     * rows.
     */
    override fun onBindViewHolder(holder: PayMethodAdapter.BaseHolder?, position: Int) {
        holder?.bind(items[position], context)
    }

    /**
     * All five method types inflate the same pay_item_method layout. Only the holder class
     * differs, and it picks the icon, text and pay-type code.
     */
    override fun onCreateViewHolder(group: ViewGroup?, itemViewType: Int): BaseHolder {
        when (itemViewType) {
            EVENT_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.order_item_event, group, false)
                return OrderEventHolder(view)
            }
            HEAD_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.pay_item_head, group, false)
                return OrderHeadHolder(view)
            }
            EXTRA_WALLET_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.pay_item_extra_wallet, group, false)
                return WalletHolder(view)
            }
            TITLE_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.pay_item_title, group, false)
                return TitleHolder(view)
            }
            ALIPAY_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.pay_item_method, group, false)
                return AliPayHolder(view)
            }
            WECHAT_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.pay_item_method, group, false)
                return WechatPayHolder(view)
            }
            WALLET_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.pay_item_method, group, false)
                return WalletPayHolder(view)
            }
            UNION_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.pay_item_method, group, false)
                return UnionPayHolder(view)
            }
            CREDIT_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.pay_item_method, group, false)
                return CreditPayHolder(view)
            }
            SPACE_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.pay_item_space, group, false)
                return SpaceHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.pay_item_space, group, false)
                return SpaceHolder(view)
            }
        }
    }

    /**
     * Returns -1 for a position missing from the map, and onCreateViewHolder turns -1 into a
     * spacer.
     */
    override fun getItemViewType(position: Int): Int {
        return viewTypes[position] ?: -1
    }

    override fun getItemCount(): Int {
        return count
    }

    /**
     * Rebuilds the position to view type and item maps and returns the resulting item count.
     */
    fun buildItems(): Int {
        viewTypes.clear()
        items.clear()
        headerTypes.clear()
        // pos always points at the last filled position, so pos + 1 is the next free one. For
        // example, an order that is not status W, not group pay and without ali_credit gets head
        // 0, space 1, title 2, alipay 3, wechat 4, wallet 5 and union 6, which ends with pos 6 and
        // a count of 7.
        var pos = -1
        if (order != null) {
            // The event row is added only for order_status "W", and it is always placed at
            // position 0 ahead of the head.
            if (!order?.order_status.isNullOrEmpty() && order?.order_status == "W") {
                viewTypes.put(pos + 1, EVENT_VIEW_TYPE)
                items.put(pos + 1, order)
                pos++
            }
            viewTypes.put(pos + 1, HEAD_VIEW_TYPE)
            items.put(pos + 1, order)
            pos++
            viewTypes.put(pos + 1, SPACE_VIEW_TYPE)
            items.put(pos + 1, null)
            pos++
            if (order?.pay_info != null && order!!.pay_info.is_group_pay) {
                viewTypes.put(pos + 1, EXTRA_WALLET_VIEW_TYPE)
                items.put(pos + 1, order)
                pos++
                viewTypes.put(pos + 1, SPACE_VIEW_TYPE)
                items.put(pos + 1, null)
                pos++
            }
            viewTypes.put(pos + 1, TITLE_VIEW_TYPE)
            items.put(pos + 1, null)
            pos++
            viewTypes.put(pos + 1, ALIPAY_VIEW_TYPE)
            items.put(pos + 1, order)
            pos++
            viewTypes.put(pos + 1, WECHAT_VIEW_TYPE)
            items.put(pos + 1, order)
            pos++
            if (order?.pay_info != null && !order!!.pay_info.is_group_pay) {
                viewTypes.put(pos + 1, WALLET_VIEW_TYPE)
                items.put(pos + 1, order)
                pos++
            }
            viewTypes.put(pos + 1, UNION_VIEW_TYPE)
            items.put(pos + 1, order)
            pos++
            if (order?.ali_credit == true) {
                viewTypes.put(pos + 1, CREDIT_VIEW_TYPE)
                items.put(pos + 1, order)
                pos++
            }
        }
        // pos stays -1 only when order is null, so an adapter without an order reports 0 rows.
        return if (pos < 0) 0 else pos + 1
    }

    /**
     * Picks the first available method in a fixed priority order. Credit is skipped while
     * walletChecked is on, which matches the credit row being disabled in that state. Wechat is
     * never picked here. For example, with ali_credit and alipay both true, an unchecked wallet
     * gives creditPayType and a checked wallet gives alipayPayType. This method neither reports
     * the result nor rebinds, so the caller has to do both.
     */
    fun initSelectedType() {
        selectedType = if (walletChecked) {
            when {
                order?.alipay == true -> alipayPayType
                order?.balance == true && order?.pay_info != null && (!order!!.pay_info.is_group_pay)
                -> walletPayType
                order?.unipay == true -> unionPayType
                else -> -1
            }
        } else {
            when {
                order?.ali_credit == true -> creditPayType
                order?.alipay == true -> alipayPayType
                order?.balance == true && order?.pay_info != null && (!order!!.pay_info.is_group_pay)
                -> walletPayType
                order?.unipay == true -> unionPayType
                else -> -1
            }
        }
    }

    /**
     * The default bind does nothing. OrderEventHolder relies on this to show its layout unchanged.
     */
    abstract class BaseHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind(t: Any?, context: Context) {

        }
    }

    /**
     * Written only when the title binds with walletChecked on. The wallet TextWatcher writes
     * through it directly, so the remaining amount updates while typing without a rebind.
     */
    private var titleView: TextView? = null

    inner class TitleHolder(view: View) : BaseHolder(view) {

        /**
         * For example, with payableTotal 500 and walletAmount 200, the title shows 300. The number
         * comes from whatever payableTotal the head row last stored.
         */
        override fun bind(t: Any?, context: Context) {
            if (walletChecked) {
                itemView.findViewById<TextView>(R.id.pay_title_text).text =
                        "选择以下支付方式继续支付${payableTotal - walletAmount}元"
                titleView = itemView.findViewById(R.id.pay_title_text)
            } else {
                itemView.findViewById<TextView>(R.id.pay_title_text).text = "选择支付方式"
            }
        }
    }

    inner class OrderEventHolder(view: View) : BaseHolder(view)

    /**
     * Written only in OrderHeadHolder.bind, from pay_info.pending_pay. It stays 0 until a head row
     * has been bound.
     */
    private var payableTotal = 0

    inner class OrderHeadHolder(view: View) : BaseHolder(view) {
        override fun bind(t: Any?, context: Context) {
            // The cast succeeds because buildItems always stores the order itself for the head
            // position.
            val data = t as Order
            itemView.findViewById<TextView>(R.id.pay_hotel_name).text = data.hotel_name
            itemView.findViewById<TextView>(R.id.pay_room_name).text = data.room_name
            itemView.findViewById<TextView>(R.id.pay_price_text).text = "\uffe5${data.total_price}"
            // Both the visibility and the click handler are set again on every bind, so a change
            // to detailVisible shows after the next notify.
            itemView.findViewById<TextView>(R.id.pay_detail_btn)?.visibility = if (detailVisible) View.VISIBLE else View.GONE
            itemView.findViewById<TextView>(R.id.pay_detail_btn)?.setOnClickListener { onDetailClick(data) }
            // The displayed price is score plus pending_pay. For example, pending_pay 300 and
            // score 20 format as 320, while payableTotal keeps only the 300.
            val price = data.pay_info.pending_pay
            val score = data.pay_info.score
            val wallet = data.pay_info.wallet
            val other = data.pay_info.third_pay
            payableTotal = data.pay_info.pending_pay
            val balance = score + price
            itemView.findViewById<TextView>(R.id.pay_price_text)?.text =
                    context.getString(R.string.symbol_price_format, balance)
            itemView.findViewById<TextView>(R.id.pay_contact_text)?.text =
                    "${data.contact_name} ${HotelUtils.maskRange(3, 8, data.contact_phone)}"
            // Orders with flag 2 show only the start date in the hour format. All others show the
            // start date, the end date and the day count between them.
            if (data.flag == 2) {
                itemView.findViewById<TextView>(R.id.pay_date_text)?.text = context.getString(R.string.order_hour_format, data.start_date)
            } else {
                val dayCount = HotelUtils.dayCountFrom(data.start_date, data.end_date)
                itemView.findViewById<TextView>(R.id.pay_date_text)?.text = context.getString(R.string.order_normal_date_format,
                        data.start_date, data.end_date, dayCount)
            }
        }
    }

    /**
     * The wallet input row for group-pay orders. Its listeners are attached once, in init, and
     * read adapter fields live, so a recycled holder always reflects the current state.
     */
    inner class WalletHolder(view: View) : BaseHolder(view) {

        /**
         * Assigning this array replaces any filters the layout set on the input, so the digit
         * rules below are the only ones in force.
         */
        private val amountFilters = arrayOf<InputFilter>(AmountKeyListener())

        init {
            itemView.findViewById<EditText>(
                    R.id.wallet_price_input).filters = amountFilters
            itemView.findViewById<EditText>(
                    R.id.wallet_price_input).addTextChangedListener(object
            : TextWatcher {

                // Set in onTextChanged and consumed in afterTextChanged for the same edit, which
                // lets an out-of-range value be corrected after the text settles.
                private var resetPending = false

                // The last parsed value. -1 marks an empty field, and Int.MAX_VALUE marks text too
                // long to parse.
                private var lastValue = 0

                // Runs after every edit. An empty field sets walletAmount to 0. A value above
                // maxWalletAmount is replaced by the limit, and walletAmount becomes the limit. A
                // value of zero or below keeps the previous walletAmount. Every branch then
                // refreshes the title with the remaining amount.
                override fun afterTextChanged(s: Editable) {

                    if (resetPending) {
                        resetPending = false
                        // A reset for an empty field sets the amount to 0, while the field itself
                        // stays empty.
                        walletAmount = when (lastValue) {
                            -1 -> {
                                0
                            }
                            else -> {
                                if (lastValue > maxWalletAmount) {
                                    // This replace fires the watcher again with the limit as text,
                                    // so resetPending must already be cleared above. For example,
                                    // with maxWalletAmount 200, typing 350 shows "200" and
                                    // walletAmount becomes 200.
                                    s.replace(0, s.length, maxWalletAmount.toString())
                                    // The replace above has already run the watcher again with the
                                    // limit as text, so this read of s returns the limit.
                                    if (s.isNotEmpty()) s.toString().toInt() else 0
                                } else {
                                    // Reached for a value of 0 or below. The amount keeps its
                                    // previous value instead of following the text.
                                    walletAmount
                                }
                            }
                        }
                    } else if (s.isEmpty()) {
                        walletAmount = 0
                    } else {
                        // Reached only for a value from 1 to maxWalletAmount, because every other
                        // value set resetPending first.
                        walletAmount = s.toString().toInt()
                    }
                    titleView?.text = "选择以下支付方式继续支付${payableTotal - walletAmount}元"
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                               after: Int) {
                }

                // Runs before afterTextChanged and only records state. An empty field is stored as
                // lastValue -1, and any value outside 1..maxWalletAmount flags a reset for
                // afterTextChanged to apply.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (s.isNotEmpty()) {
                        // Digits too long for an Int fail to parse and count as Int.MAX_VALUE, so
                        // they always exceed the limit and are replaced by it.
                        val value = s.toString().toIntOrNull() ?: Int.MAX_VALUE
                        lastValue = value
                        if (value > maxWalletAmount || value <= 0) {
                            resetPending = true
                        }
                    } else {
                        resetPending = true
                        lastValue = -1
                    }
                }
            })
            // Logs an analytics event on each touch. Returning false leaves the touch unconsumed,
            // so the EditText still gets focus and the cursor.
            itemView.findViewById<EditText>(
                    R.id.wallet_price_input).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    MobclickAgent.onEvent(context, "order_pay_wallet_input")
                    return false
                }
            })
        }

        /**
         * walletChecked is forced off when the order has no balance, when a wallet amount is
         * already paid, or when maxWalletAmount is 0. The input row is shown only if it is still on
         * after these checks.
         */
        override fun bind(t: Any?, context: Context) {
            val data = t as Order
            if (!data.balance) {
                walletChecked = false
                itemView.findViewById<LinearLayout>(R.id.extra_price_layout).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.extra_wallet_checker)?.visibility = View.GONE
                itemView.findViewById<TextView>(R.id.pay_wallet_desp)?.text = context.getString(R.string.label_pay_no_wallet_desp)
            } else {
                // A positive pay_info.wallet shows the amount already paid from the wallet, and
                // both the input and the toggle are hidden.
                if (data.pay_info.wallet > 0) {
                    walletChecked = false
                    itemView.findViewById<LinearLayout>(R.id.extra_price_layout).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.extra_wallet_checker)?.visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.extra_payed_text).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.extra_payed_text).text =
                            HotelUtils.fromHtml(context.getString(R.string.label_pay_use_wallet_desp, data.pay_info.wallet.toString()))
                    itemView.findViewById<TextView>(R.id.pay_wallet_desp)?.visibility = View.GONE
                } else {
                    if (maxWalletAmount > 0) {
                        itemView.findViewById<ImageView>(R.id.extra_wallet_checker)?.visibility = View.VISIBLE
                    } else {
                        walletChecked = false
                        itemView.findViewById<LinearLayout>(R.id.extra_price_layout)
                                .visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.extra_wallet_checker)?.visibility = View.GONE
                    }
                    // Shows the user's balance next to maxWalletAmount, whether or not the toggle
                    // is visible.
                    itemView.findViewById<TextView>(R.id.pay_wallet_desp)?.text =
                            HotelUtils.fromHtml(context.getString(R.string.wallet_price_format,
                                    (userInfo?.balance ?: 0).toString(), maxWalletAmount.toString()))
                }
            }
            // setText here fires the TextWatcher, which reparses walletAmount and refreshes the
            // title, so walletAmount must already be within range.
            if (walletChecked) {
                itemView.findViewById<EditText>(R.id.wallet_price_input).setText(walletAmount.toString())
                itemView.findViewById<LinearLayout>(R.id.extra_price_layout).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.extra_wallet_checker)?.setImageResource(R.drawable.check_btn_open)
            } else {
                itemView.findViewById<LinearLayout>(R.id.extra_price_layout).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.extra_wallet_checker)?.setImageResource(R.drawable.check_btn_close)
            }
            // Flipping the toggle re-picks the method only when the current choice is credit or
            // none, since credit is not allowed while the wallet is on. For example, with credit
            // selected and alipay available, switching the wallet on moves the selection to
            // alipay. notifyDataSetChanged then rebinds the title, the credit row and the
            // checkers.
            itemView.findViewById<ImageView>(R.id.extra_wallet_checker)?.setOnClickListener {
                walletChecked = !walletChecked
                if (selectedType == creditPayType || selectedType == -1) {
                    initSelectedType()
                    payTypeListener(selectedType)
                }
                notifyDataSetChanged()
            }
            // The rule icon is set to INVISIBLE rather than GONE, so the row layout keeps the same
            // width whether or not a rule exists.
            if (data.pay_info.wallet_rule.isNullOrEmpty()) {
                itemView.findViewById<ImageView>(R.id.pay_group_desc)?.visibility = View.INVISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.pay_group_desc)?.visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.pay_group_desc)?.setOnClickListener {
                    onWalletRuleClick(data.pay_info.wallet_rule ?: "")
                }
            }
        }

        // Digits only; strips leading zeros at the start of the field
        private inner class AmountKeyListener(): NumberKeyListener() {

            private val digitChars = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9')

            private val nonZeroDigitChars = charArrayOf('1', '2', '3', '4', '5', '6', '7', '8', '9')

            override fun getInputType(): Int {
                return InputType.TYPE_CLASS_NUMBER
            }

            override fun getAcceptedChars(): CharArray {
                return digitChars
            }

            /**
             * NumberKeyListener.filter returns null when it keeps the source unchanged, so null is
             * turned back into the source range before further checks. Leading-zero handling
             * applies only to text inserted at the very start of the field. For example, typing
             * "007" into an empty field gives "7", typing "0" into an empty field gives "1", and
             * inserting "0" in front of "25" is dropped.
             */
            override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart:
            Int, dend: Int): CharSequence {
                var filtered = super.filter(source, start, end, dest, dstart, dend)
                if (filtered == null) {
                    filtered = source.subSequence(start, end)
                }
                val indexOfNonZero = filtered.indexOfAny(nonZeroDigitChars, 0, true)
                if (dstart == 0) {
                    if (dest.isEmpty()) {
                        if (indexOfNonZero > 0) {
                            filtered = filtered.subSequence(indexOfNonZero, filtered.lastIndex + 1)
                        } else if (indexOfNonZero < 0) {
                            filtered = "1"
                        }
                    } else {
                        if (indexOfNonZero > 0) {
                            filtered = filtered.subSequence(indexOfNonZero, filtered.lastIndex + 1)
                        } else if (indexOfNonZero < 0) {
                            filtered = ""
                        }
                    }
                }
                return filtered
            }
        }
    }

    /**
     * Forces a 10dp height on every bind, whatever the layout declared. For example, a density of
     * 2 gives 20 pixels, and toInt truncates any fraction.
     */
    inner class SpaceHolder(view: View) : BaseHolder(view) {
        override fun bind(t: Any?, context: Context) {
            val layoutParams = itemView.layoutParams
            layoutParams?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10F, displayMetrics).toInt()
        }
    }

    /**
     * Every method row follows the same pattern. An unsupported method disables the row, which
     * stops it from performing clicks, and shows the unsupported label. A promo message, when
     * present, replaces the plain label. The checker lights only when selectedType matches this
     * row's code.
     */
    inner class AliPayHolder(view: View): BaseHolder(view) {
        override fun bind(t: Any?, context: Context) {
            val data = t as Order
            itemView.findViewById<ImageView>(R.id.pay_type_icon).setImageResource(R.drawable.pay_ali_icon)

            // Alipay support comes from order.alipay, and its promo message from pay_sale_msg.ali.
            itemView.isEnabled = data.alipay
            if (!data.alipay) {
                itemView.findViewById<TextView>(R.id.pay_type_name).text = HotelUtils.fromHtml(context.getString(R.string.label_pay_type_ali_unsupport))
            } else if (data.pay_sale_msg != null && data.pay_sale_msg!!.ali != null && data.pay_sale_msg!!.ali.msg != null) {
                itemView.findViewById<TextView>(R.id.pay_type_name).text = HotelUtils.fromHtml(
                        context.getString(R.string.label_pay_type_ali_promo, data.pay_sale_msg!!.ali.msg))
            } else {
                itemView.findViewById<TextView>(R.id.pay_type_name).text = context.getString(R.string.label_pay_type_ali)
            }
            itemView.findViewById<ImageView>(R.id.pay_type_checker).isSelected = selectedType == alipayPayType
            itemView.setOnClickListener {
                selectedType = alipayPayType
                payTypeListener(selectedType)
                notifyDataSetChanged()
            }
        }
    }

    inner class WechatPayHolder(view: View): BaseHolder(view) {

        override fun bind(t: Any?, context: Context) {
            val data = t as Order
            itemView.findViewById<ImageView>(R.id.pay_type_icon).setImageResource(R.drawable.pay_wechat_icon)

            // Wechat support comes from order.wxpay, and its promo message from pay_sale_msg.wx.
            itemView.isEnabled = data.wxpay
            if (!data.wxpay) {
                itemView.findViewById<TextView>(R.id.pay_type_name).text = HotelUtils.fromHtml(context.getString(R.string.label_pay_type_wechat_unsupport))
            } else if (data.pay_sale_msg != null && data.pay_sale_msg!!.wx != null && data.pay_sale_msg!!.wx.msg != null) {
                itemView.findViewById<TextView>(R.id.pay_type_name).text = HotelUtils.fromHtml(
                        context.getString(R.string.label_pay_type_wechat_promo, data.pay_sale_msg!!.wx.msg))
            } else {
                itemView.findViewById<TextView>(R.id.pay_type_name).text = context.getString(R.string.label_pay_type_wechat)
            }
            itemView.findViewById<ImageView>(R.id.pay_type_checker).isSelected = selectedType == wechatPayType
            itemView.setOnClickListener {
                selectedType = wechatPayType
                payTypeListener(selectedType)
                notifyDataSetChanged()
            }
        }
    }

    inner class WalletPayHolder(view: View): BaseHolder(view) {

        override fun bind(t: Any?, context: Context) {
            val data = t as Order
            itemView.findViewById<ImageView>(R.id.pay_type_icon).setImageResource(R.drawable.pay_wallet_icon)

            // Wallet support comes from order.balance, and its promo message from
            // pay_sale_msg.card. This row exists only for orders that are not group pay.
            itemView.isEnabled = data.balance
            if (!data.balance) {
                itemView.findViewById<TextView>(R.id.pay_type_name).text =
                        HotelUtils.fromHtml(context.getString(R.string.label_pay_type_wallet_unsupport))
            } else if (data.pay_sale_msg != null && data.pay_sale_msg!!.card != null && data.pay_sale_msg!!.card.msg != null) {
                itemView.findViewById<TextView>(R.id.pay_type_name).text = HotelUtils.fromHtml(
                        context.getString(R.string.label_pay_type_wallet_promo, data.pay_sale_msg!!.card.msg))
            } else {
                itemView.findViewById<TextView>(R.id.pay_type_name).text = context.getString(R.string.label_pay_type_wallet)
            }
            itemView.findViewById<ImageView>(R.id.pay_type_checker).isSelected = selectedType == walletPayType
            itemView.setOnClickListener {
                selectedType = walletPayType
                payTypeListener(selectedType)
                notifyDataSetChanged()
            }
        }
    }

    inner class UnionPayHolder(view: View): BaseHolder(view) {

        override fun bind(t: Any?, context: Context) {
            val data = t as Order
            itemView.findViewById<ImageView>(R.id.pay_type_icon).setImageResource(R.drawable.pay_union_icon)

            // Union support comes from order.unipay, and its promo message from
            // pay_sale_msg.union.
            itemView.isEnabled = data.unipay
            if (!data.unipay) {
                itemView.findViewById<TextView>(R.id.pay_type_name).text = HotelUtils.fromHtml(context.getString(R.string.label_pay_type_union_unsupport))
            } else if (data.pay_sale_msg != null && data.pay_sale_msg!!.union != null && data.pay_sale_msg!!.union.msg != null) {
                itemView.findViewById<TextView>(R.id.pay_type_name).text = HotelUtils.fromHtml(
                        context.getString(R.string.label_pay_type_union_promo, data.pay_sale_msg!!.union.msg))
            } else {
                itemView.findViewById<TextView>(R.id.pay_type_name).text = context.getString(R.string.label_pay_type_union)
            }
            itemView.findViewById<ImageView>(R.id.pay_type_checker).isSelected = selectedType == unionPayType
            itemView.setOnClickListener {
                selectedType = unionPayType
                payTypeListener(selectedType)
                notifyDataSetChanged()
            }
        }
    }

    inner class CreditPayHolder(view: View): BaseHolder(view) {
        override fun bind(t: Any?, context: Context) {
            val data = t as Order
            itemView.findViewById<ImageView>(R.id.pay_type_icon).setImageResource(R.drawable.pay_credit_icon)

            // Credit is disabled both when the order lacks ali_credit and when the wallet toggle
            // is on.
            itemView.isEnabled = data.ali_credit && !walletChecked

            if (data.ali_credit && !walletChecked) {
                if (data.pay_sale_msg != null && data.pay_sale_msg!!.ali_credit != null &&
                        data.pay_sale_msg!!.ali_credit.msg != null) {
                    itemView.findViewById<TextView>(R.id.pay_type_name).text = HotelUtils.fromHtml(
                            context.getString(R.string.label_pay_type_ali_credit_promo, data.pay_sale_msg!!.ali_credit.msg))
                } else {
                    itemView.findViewById<TextView>(R.id.pay_type_name).text = context.getString(R.string.label_pay_ali_credit)
                }
            } else {
                itemView.findViewById<TextView>(R.id.pay_type_name).text =
                        HotelUtils.fromHtml(context.getString(R.string.label_pay_type_ali_credit_unsupport))
            }
            // The checker stays off while the wallet is on, even when selectedType still holds the
            // credit code.
            itemView.findViewById<ImageView>(R.id.pay_type_checker).isSelected = selectedType == creditPayType && !walletChecked
            itemView.setOnClickListener {
                selectedType = creditPayType
                payTypeListener(selectedType)
                notifyDataSetChanged()
            }
        }
    }
}
