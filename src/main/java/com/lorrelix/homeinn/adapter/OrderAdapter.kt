/*
 * Shows one hotel order's details as a RecyclerView list of rows with different layouts.
 * buildItems walks the current order and fills two maps keyed by row position: one holds a view
 * type and the other holds the data that row shows. getItemViewType reads the first map,
 * onCreateViewHolder uses that type to pick a layout and a holder class, and onBindViewHolder
 * passes the second map's value to that holder's bind. The holders are inner classes, so they
 * share the adapter's order, displayMetrics and click callbacks. After assigning order, a caller
 * needs to store buildItems() in itemCount and notify the adapter, because the rows are never
 * rebuilt on their own.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Order2 as Order
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.view.RoundImageView

/**
 * The Context must be an Activity, because EventViewHolder casts it to one before loading the
 * banner image.
 */
class OrderAdapter constructor(private val context: Context, private val displayMetrics: DisplayMetrics) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater
    /**
     * The order the rows are built from; the AI option, self option and event holders read this
     * field directly instead of their bound value.
     */
    var order: Order? = null
    /**
     * Maps row position to a TYPE_ constant; positions run from 0 with no gaps, so the map acts as
     * a list indexed by position.
     */
    private val viewTypes: HashMap<Int, Int>
    /**
     * Maps row position to the value its holder's bind receives: the order itself, one product,
     * group or ticket entry, a title or hint string, or null for space and split rows.
     */
    private val items: HashMap<Int, Any?>
    private val extraTypes: HashMap<Int, Int>
    /**
     * Read only by InfoViewHolder, where a true value keeps the cancel button hidden for orders in
     * status B.
     */
    var cancelEnabled: Boolean = false
    /**
     * Cleared by the event row's close button and never set back inside the adapter, so the event
     * row is left out of every later rebuild.
     */
    private var recActVisible: Boolean = true
    /**
     * Click handlers the host assigns; each one defaults to doing nothing, so rows respond to taps
     * with no effect until a handler is set.
     */
    var onProductDescClick: (Order.YxProduct) -> Unit = {}
    var onTaxiClick: (Order) -> Unit = {}
    var onNavigateClick: (Order) -> Unit = {}
    var onOrderClick: (Order) -> Unit = {}
    var onCancelClick: (Order) -> Unit = {}
    var onAiHotelClick: (Order) -> Unit = {}
    var onSelectClick: (Order) -> Unit = {}
    var onTellClick: (Order) -> Unit = {}

    /**
     * Public so the host can store buildItems() here; getItemCount returns it unchanged, so it
     * must match the rows in the maps or later positions get no type and no data.
     */
    @JvmField
    var itemCount = 0

    /**
     * Looks up the row's data by position and passes it to the holder; every holder this adapter
     * creates extends OrderViewHolder, which is why the cast holds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val o = items[position]
        val h = holder as OrderViewHolder?
        h?.bind(o, context)
    }

    /**
     * Chooses the layout and holder by view type; the option, self option and invoice rows share
     * one layout, and any unknown type, including the -1 from getItemViewType, falls back to a
     * space row.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val holder: OrderViewHolder
        if (viewType == TYPE_EVENT) {
            val view = inflater.inflate(R.layout.order_item_event, parent, false)
            holder = EventViewHolder(view)
        } else if (viewType == TYPE_HEAD) {
            val view = inflater.inflate(R.layout.order_item_head, parent, false)
            holder = OrderHeadViewHolder(view)
        } else if (viewType == TYPE_ADDRESS) {
            val view = inflater.inflate(R.layout.order_item_address, parent, false)
            holder = AddressViewHolder(view)
        } else if (viewType == TYPE_OPTION) {
            val view = inflater.inflate(R.layout.order_item_option, parent, false)
            holder = AiOptionViewHolder(view)
        } else if (viewType == TYPE_SELF_OPTION) {
            val view = inflater.inflate(R.layout.order_item_option, parent, false)
            holder = SelfOptionViewHolder(view)
        } else if (viewType == TYPE_PRODUCT) {
            val view = inflater.inflate(R.layout.order_item_product, parent, false)
            holder = ProductViewHolder(view)
        } else if (viewType == TYPE_TITLE) {
            val view = inflater.inflate(R.layout.order_item_title, parent, false)
            holder = TitleViewHolder(view)
        } else if (viewType == TYPE_SCENIC) {
            val view = inflater.inflate(R.layout.order_item_scenic, parent, false)
            holder = ScenicViewHolder(view)
        } else if (viewType == TYPE_TICKET) {
            val view = inflater.inflate(R.layout.order_item_ticket, parent, false)
            holder = TicketViewHolder(view)
        } else if (viewType == TYPE_INVOICE) {
            val view = inflater.inflate(R.layout.order_item_option, parent, false)
            holder = InvoiceViewHolder(view)
        } else if (viewType == TYPE_INFO) {
            val view = inflater.inflate(R.layout.order_item_info, parent, false)
            holder = InfoViewHolder(view)
        } else if (viewType == TYPE_TIP) {
            val view = inflater.inflate(R.layout.order_item_tip, parent, false)
            holder = TipViewHolder(view)
        } else if (viewType == TYPE_SPLIT) {
            val view = inflater.inflate(R.layout.order_item_split, parent, false)
            holder = SplitViewHolder(view)
        } else if (viewType == TYPE_SPACE) {
            val view = inflater.inflate(R.layout.order_item_space, parent, false)
            holder = SpaceViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.order_item_space, parent, false)
            holder = SpaceViewHolder(view)
        }
        return holder
    }

    /**
     * Returns -1 for a position buildItems did not fill, which onCreateViewHolder turns into a
     * space row.
     */
    override fun getItemViewType(position: Int): Int {
        val t = viewTypes[position]
        return t ?: -1
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    /**
     * Rebuilds the position-to-view-type and position-to-item maps for the current order
     * and returns the number of rows.
     */
    fun buildItems(): Int {
        viewTypes.clear()
        items.clear()
        extraTypes.clear()
        // With no order, all three maps stay empty and the list shows no rows.
        if (order == null) {
            return 0
        }
        // Starts at -1 and every row pre-increments, so the first row gets position 0 and i always
        // holds the last used position.
        var i = -1
        // The banner row comes first only when the order carries a rec_act with a non-empty
        // android_url and the user has not closed the banner.
        if (order!!.rec_act != null && !order!!.rec_act!!.android_url.isNullOrEmpty() && recActVisible) {
            viewTypes.put(++i, TYPE_EVENT)
            items.put(i, order)
        }

        viewTypes.put(++i, TYPE_HEAD)
        items.put(i, order)

        viewTypes.put(++i, TYPE_SPACE)
        items.put(i, null)

        viewTypes.put(++i, TYPE_ADDRESS)
        items.put(i, order)

        viewTypes.put(++i, TYPE_SPACE)
        items.put(i, null)
        // The AI option row exists only when room_control_service has an android_url.
        if (order!!.room_control_service?.android_url.isNullOrEmpty()) {
            //没有控房
        } else {
            viewTypes.put(++i, TYPE_OPTION)
            items.put(i, order)
        }

        if ((order!!.service_status == "W" || order!!.service_status == "S"
                        || order!!.service_status == "I") &&
                !order!!.room_control_service?.android_url.isNullOrEmpty()) {
            viewTypes.put(++i, TYPE_SPLIT)
            items.put(i, null)
        }

        if ((order!!.service_status == "W" || order!!.service_status == "S"
                        || order!!.service_status == "I")) {
            viewTypes.put(++i, TYPE_SELF_OPTION)
            items.put(i, order)
        }

        // One spacer closes the option block if either option row was added; with neither, no
        // spacer is added, so there are not two spacers in a row after the address.
        if (!order!!.room_control_service?.android_url.isNullOrEmpty()) {
            viewTypes.put(++i, TYPE_SPACE)
            items.put(i, null)
        } else if ((order!!.service_status == "W" || order!!.service_status == "S"
                        || order!!.service_status == "I")) {
            viewTypes.put(++i, TYPE_SPACE)
            items.put(i, null)
        }

        // Each product gets its own row holding that product, and one spacer follows the whole
        // group.
        if (order!!.yx_products != null && order!!.yx_products!!.isNotEmpty()) {
            for (yxProduct in order!!.yx_products!!) {
                viewTypes.put(++i, TYPE_PRODUCT)
                items.put(i, yxProduct)
            }
            viewTypes.put(++i, TYPE_SPACE)
            items.put(i, null)
        }

        // Ticket block: a title row with a fixed string, then for each group its scenic row
        // followed by one ticket row per entry, then a spacer. Example: groups with 1 and 2
        // entries give title, scenic, ticket, scenic, ticket, ticket, spacer, which is 7 rows.
        if (order!!.lmm_order_info != null && order!!.lmm_order_info!!.size != 0) {
            viewTypes.put(++i, TYPE_TITLE)
            items.put(i, "景点门票信息")
            for (productGroup in order!!.lmm_order_info!!) {
                viewTypes.put(++i, TYPE_SCENIC)
                items.put(i, productGroup)

                for (productEntry in productGroup.data) {
                    viewTypes.put(++i, TYPE_TICKET)
                    items.put(i, productEntry)
                }
            }
            viewTypes.put(++i, TYPE_SPACE)
            items.put(i, null)
        }

        // The invoice row and its spacer are left out for the brand yssjms.
        if (order != null && order!!.brand != "yssjms") {
            viewTypes.put(++i, TYPE_INVOICE)
            items.put(i, order)

            viewTypes.put(++i, TYPE_SPACE)
            items.put(i, null)
        }

        viewTypes.put(++i, TYPE_INFO)
        items.put(i, order)

        viewTypes.put(++i, TYPE_SPACE)
        items.put(i, null)

        // When present, the hint row is the last row and has no spacer after it.
        if (!order!!.hint.isNullOrEmpty()) {
            viewTypes.put(++i, TYPE_TIP)
            items.put(i, order!!.hint)
        }
        // Turns the last position into a count. Example: with no banner, options, products,
        // tickets or hint, and a brand other than yssjms, the rows are head, space, address,
        // space, invoice, space, info, space at positions 0 to 7, so 8 is returned.
        ++i
        return i
    }

    /**
     * Base holder: bind receives the row's value from items plus the adapter's context, and the
     * default version does nothing.
     */
    abstract class OrderViewHolder : RecyclerView.ViewHolder {
        constructor(view: View) : super(view)

        open fun bind(o2: Any?, context: Context) {
        }
    }

    inner class OrderHeadViewHolder constructor(view: View) : OrderViewHolder(view) {

        /**
         * Expects the whole order as its value. Views looked up with a nullable type are skipped
         * when the layout lacks them, while name taps and the phone button pass the bound order to
         * their callbacks.
         */
        override fun bind(o1: Any?, context: Context) {
            val o = o1 as Order
            val orderNameText = itemView.findViewById<TextView>(R.id.order_hotel_name) as TextView
            orderNameText.text = o.hotel_name

            val orderRoomText = itemView.findViewById<TextView>(R.id.order_room_name) as TextView
            orderRoomText.text = o.room_name

            val orderNameLayout = itemView.findViewById<LinearLayout?>(R.id.order_name_layout)
            orderNameLayout?.setOnClickListener {
                onOrderClick.invoke(o)
            }

            val tellBtn = itemView.findViewById<ImageButton?>(R.id.tell_btn)
            tellBtn?.setOnClickListener {
                onTellClick.invoke(o)
            }

            val orderNameText2 = itemView.findViewById<TextView?>(R.id.order_hotel_name) as TextView?
            orderNameText2?.text = o.hotel_name

            // The contact line shows the contact name, a space, and the phone number after it has
            // passed through HotelUtils.maskRange with 3 and 8.
            val orderContact = itemView.findViewById<TextView?>(R.id.order_contact_text) as TextView?
            orderContact?.text = "${o.contact_name} ${HotelUtils.maskRange(3, 8, o.contact_phone)}"

            // Flag 2 shows only the start date in the hour format; every other flag shows the
            // start date, the end date and the day count between them from
            // HotelUtils.dayCountFrom.
            if (o.flag == 2) {
                val text = context.getString(R.string.order_hour_format, o.start_date)
                val orderDate = itemView.findViewById<TextView?>(R.id.order_date_text) as TextView?
                orderDate?.text = text
            } else {
                val days = HotelUtils.dayCountFrom(o.start_date, o.end_date)
                val text = context.getString(R.string.order_normal_date_format, o.start_date, o.end_date, days)
                val orderDate = itemView.findViewById<TextView?>(R.id.order_date_text) as TextView?
                orderDate?.text = text
            }
        }
    }

    /**
     * Shows the address; tapping the navigation area or the taxi button sends the bound order to
     * onNavigateClick or onTaxiClick.
     */
    inner class AddressViewHolder constructor(view: View) : OrderViewHolder(view) {

        override fun bind(o1: Any?, context: Context) {
            val o = o1 as Order
            val text = itemView.findViewById<TextView?>(R.id.order_hotel_address) as TextView?
            text?.text = o.address

            val nav = itemView.findViewById<LinearLayout?>(R.id.layout_order_hotel_address_nav) as LinearLayout?
            nav?.setOnClickListener {
                onNavigateClick.invoke(o)
            }

            val taxiBtn = itemView.findViewById<ImageButton?>(R.id.order_taxi_btn)
            taxiBtn?.setOnClickListener {
                onTaxiClick.invoke(o)
            }
        }
    }

    inner class AiOptionViewHolder constructor(view: View) : OrderViewHolder(view) {

        override fun bind(o2: Any?, context: Context) {
            val title = itemView.findViewById<TextView>(R.id.option_title)
            title.setText(R.string.label_service_ai_hotel)
            val content = itemView.findViewById<TextView>(R.id.option_content)
            content.setText(R.string.label_service_ai_control)
            // Ignores its bound value: the listener reads the adapter's order when tapped, so it
            // passes whatever order is current at that moment.
            itemView.setOnClickListener { onAiHotelClick.invoke(order!!) }
        }
    }

    /**
     * Uses the shared option layout with the self-select texts; like the AI row, it passes the
     * adapter's current order to onSelectClick when tapped.
     */
    inner class SelfOptionViewHolder constructor(view: View) : OrderViewHolder(view) {

        override fun bind(o2: Any?, context: Context) {
            val title = itemView.findViewById<TextView>(R.id.option_title)
            title.setText(R.string.label_self_btn_select)
            val content = itemView.findViewById<TextView>(R.id.option_content)
            content.setText(R.string.label_self_tip_select)
            itemView.setOnClickListener { onSelectClick.invoke(order!!) }
        }
    }

    inner class ProductViewHolder constructor(view: View) : OrderViewHolder(view) {

        override fun bind(o2: Any?, context: Context) {
            val product = o2 as Order.YxProduct?
            product?.let { p ->
                itemView.findViewById<TextView>(R.id.order_product_title).text = p.name
                itemView.findViewById<TextView>(R.id.order_product_num_text).text = "${p.amount}张"
                // The product is stored as the button's tag and read back in the listener, so a
                // recycled row always reports the product it was last bound to.
                itemView.findViewById<ImageView>(R.id.order_product_desp_btn).setTag(p)
                itemView.findViewById<ImageView>(R.id.order_product_desp_btn).setOnClickListener { v ->
                    val pp = v.tag as Order.YxProduct?
                    pp?.let {
                        onProductDescClick.invoke(pp)
                    }
                }
            }
        }
    }

    inner class TitleViewHolder constructor(view: View) : OrderViewHolder(view) {

        override fun bind(o2: Any?, context: Context) {
            // A null value shows an empty title instead of the text null.
            val t = o2?.toString() ?: ""

            itemView.findViewById<TextView>(R.id.order_title_text).text = t
        }
    }

    /**
     * Expects a ProductGroup and shows only its product_name.
     */
    inner class ScenicViewHolder constructor(view: View) : OrderViewHolder(view) {

        override fun bind(o2: Any?, context: Context) {
            val group = o2 as Order.ProductGroup
            itemView.findViewById<TextView>(R.id.scenic_name).text = group.product_name
        }
    }

    inner class TicketViewHolder constructor(view: View) : OrderViewHolder(view) {

        override fun bind(o2: Any?, context: Context) {
            val g = o2 as Order.ProductGroup.ProductEntry
            itemView.findViewById<TextView>(R.id.scenic_ticket_title).text = g.goodsName
            itemView.findViewById<TextView>(R.id.scenic_ticket_date).text = g.date
            // Builds the price line; for example, price 120 and quantity 2 give the currency sign,
            // then 120 x 2, then the unit 张.
            itemView.findViewById<TextView>(R.id.scenic_ticket_num).text = "\u00A5${g.price} x ${g.quantity}张"
            itemView.findViewById<TextView>(R.id.scenic_person).text = "游玩人: ${g.user_name} ${g.phone}"
        }
    }


    /**
     * Reuses the option layout for the invoice row; an empty or missing invoice_title shows 暂无.
     * This view type has its own holders, so hiding option_tag here never reaches the option rows.
     */
    inner class InvoiceViewHolder constructor(view: View) : OrderViewHolder(view) {

        override fun bind(o1: Any?, context: Context) {
            val o = o1 as Order
            val title = itemView.findViewById<TextView>(R.id.option_title)
            title.setText(R.string.label_invoice)
            val content = itemView.findViewById<TextView>(R.id.option_content)
            content.text = if (o.invoice_title.isNullOrEmpty()) "暂无" else o.invoice_title
            itemView.findViewById<ImageView>(R.id.option_tag).visibility = View.GONE
        }
    }

    inner class InfoViewHolder constructor(view: View) : OrderViewHolder(view) {
        /**
         * Text colors captured from the layout when the holder is created, so a row turned red for
         * status A or F gets its normal color back on the next bind.
         */
        private val defaultStatusColors = itemView.findViewById<TextView>(R.id.order_info_status).textColors

        override fun bind(o1: Any?, context: Context) {
            val o = o1 as Order
            val orderCode = itemView.findViewById<TextView>(R.id.order_info_code)
            orderCode.text = o.order_code

            val orderSubTime = itemView.findViewById<TextView>(R.id.order_info_sub_time)
            orderSubTime.text = o.created_time

            val orderPayTime = itemView.findViewById<TextView>(R.id.order_info_pay_time)
            orderPayTime.text = o.pay_time

            // Reset first, because only the A and F branches below set a color.
            itemView.findViewById<TextView>(R.id.order_info_status).setTextColor(defaultStatusColors)

            // Maps the order status to a label. The credit payment check runs before the plain P
            // branch, so a P order paid by either of the two credit methods shows the credit
            // label. A and F show the server's status_text in red, and any status not listed falls
            // to the canceled label.
            itemView.findViewById<TextView>(R.id.order_info_status).
                    text = if (o.order_status == "P" && o.pay_method != null &&
                                                            (o.pay_method == "App阿里旅行信用住" || o.pay_method == "官网阿里旅行信用住")) {
                                         context.getString(R.string.label_ali_credit)
                                         } else if (o.order_status == "R") {
                                         context.getString(R.string.label_book)
                                         } else if (o.order_status == "W") {
                                         context.getString(R.string.label_must_pay)
                                         } else if (o.order_status == "B") {
                                         context.getString(R.string.label_must_pay)
                                         } else if (o.order_status == "D") {
                                         context.getString(R.string.label_guarantee)
                                         } else if (o.order_status == "P") {
                                         context.getString(R.string.label_pay)
                                         } else if (o.order_status == "A") {
                                         itemView.findViewById<TextView>(R.id.order_info_status).setTextColor(0xFFFF0000.toInt())
                                         o.status_text
                                         } else if (o.order_status == "Q") {
                                         context.getString(R.string.label_cancel_wait)
                                         } else if (o.order_status == "F") {
                                         itemView.findViewById<TextView>(R.id.order_info_status).setTextColor(0xFFFF0000.toInt())
                                         o.status_text
                                         } else if (o.order_status == "I") {
                                         context.getString(R.string.label_check_in)
                                         } else if (o.order_status == "O") {
                                         context.getString(R.string.label_check_out)
                                         } else {
                                         context.getString(R.string.label_canceled)
                                         }

            itemView.findViewById<TextView>(R.id.order_info_pay_type).text = o.pay_method

            itemView.findViewById<TextView>(R.id.order_info_pay_other).text = o.pay_other

            val payTimeLayout = itemView.findViewById<LinearLayout>(R.id.order_info_pay_time_layout)

            // the pay time row stays hidden whether or not a pay time is set
            payTimeLayout.visibility = View.GONE

            // The cancel button is shown for R, W, D and P, and for B only when the order is not a
            // promotion and cancelEnabled is false. P reads as a cancel request; the others read
            // as cancel order.
            if (o.order_status == "R" || o.order_status == "W" || o.order_status == "D" || o.order_status == "P" ||
                (o.order_status == "B" && !o.is_promotion && !cancelEnabled)) {
                val cancelBtn = itemView.findViewById<TextView?>(R.id.order_cancel_btn)
                if (o.order_status == "R" || o.order_status == "W" || o.order_status == "D" || o.order_status == "B") {
                    cancelBtn?.text = context.getString(R.string.label_cancel_order)
                } else if (o.order_status == "P") {
                    itemView.findViewById<TextView>(R.id.order_cancel_btn).text = context.getString(R.string.label_request_cancel)
                }
                cancelBtn?.visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView?>(R.id.order_cancel_btn)?.visibility = View.GONE
            }

            // The listener is set even when the button is hidden, and it sends the bound order to
            // onCancelClick.
            itemView.findViewById<TextView>(R.id.order_cancel_btn).setOnClickListener {
                onCancelClick.invoke(o)
            }
        }
    }

    /**
     * The hint is treated as HTML and rendered through HotelUtils.fromHtml; a null value gives
     * empty text.
     */
    inner class TipViewHolder constructor(view: View) : OrderViewHolder(view) {

        override fun bind(o1: Any?, context: Context) {
            val tip = o1?.toString() ?: ""
            itemView.findViewById<TextView>(R.id.order_tip_text).text = HotelUtils.fromHtml(tip)
        }
    }

    inner class SpaceViewHolder constructor(view: View) : OrderViewHolder(view) {

        override fun bind(o1: Any?, context: Context) {
            val p = itemView.getLayoutParams()
            p?.let {
                val pp: ViewGroup.LayoutParams = it
                // Sets the spacer height to 10 dp converted to pixels, for example 20 px at
                // density 2.0; nothing changes when the view has no layout params.
                pp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, displayMetrics).toInt()
            }
        }
    }

    /**
     * The split_line view is made visible on every bind.
     */
    inner class SplitViewHolder constructor(view: View) : OrderViewHolder(view) {

        override fun bind(o1: Any?, context: Context) {
            itemView.findViewById<View>(R.id.split_line).visibility = View.VISIBLE
        }
    }

    /**
     * Runs after the property initializers above, so order is still null here and buildItems
     * returns 0.
     */
    init {
        this.inflater = LayoutInflater.from(context)
        this.viewTypes = HashMap<Int, Int>()
        this.items = HashMap<Int, Any?>()
        this.extraTypes = HashMap<Int, Int>()
        itemCount = buildItems()
    }

    inner class EventViewHolder constructor(view: View) : OrderViewHolder(view) {
        private val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (displayMetrics.widthPixels / 4.2).toInt())

        override fun bind(o1: Any?, context: Context) {
            // Loads the banner image from the adapter's order into the rounded view, but skips
            // this while the activity is finishing; the default icon shows until the image
            // arrives.
            if (!(context as Activity).isFinishing) {
                Glide.with(context)
                        .load(order!!.rec_act!!.image)
                        .placeholder(R.drawable.default_homeinns_icon)
                        .into(itemView.findViewById<RoundImageView>(R.id.order_event_image))
            }

            // Closing hides the banner for the rest of the adapter's life. The flag is cleared and
            // the rows are rebuilt without the event row, so every later position moves up by one,
            // and then the whole list is refreshed.
            itemView.findViewById<ImageView>(R.id.order_event_close_btn).setOnClickListener { v ->
                recActVisible = false
                itemCount = buildItems()
                this@OrderAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * View type ids; they only need to differ from each other and from the -1 used for unknown
     * positions.
     */
    companion object {

        private val TYPE_HEAD = 1
        private val TYPE_ADDRESS = 2
        private val TYPE_OPTION = 17
        private val TYPE_SELF_OPTION = 18
        private val TYPE_PRODUCT = 288
        private val TYPE_TITLE = 304
        private val TYPE_SCENIC = 305
        private val TYPE_TICKET = 306
        private val TYPE_INVOICE = 320
        private val TYPE_INFO = 336
        private val TYPE_TIP = 352
        private val TYPE_SPLIT = 368
        private val TYPE_SPACE = 369
        private val TYPE_EVENT = 4097
    }

}
