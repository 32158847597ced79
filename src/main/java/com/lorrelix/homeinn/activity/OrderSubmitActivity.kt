/*
 * Collects the guest's booking choices for one room and submits them as a hotel order, paid in
 * money or, when the submit type is non-zero, in points. onCreate reads the room, booking and
 * hotel extras, builds the dialogs and an OrderAdapter3 that holds all form state, and wires the
 * adapter's click lambdas to sub-screens whose replies come back through onActivityResult into
 * that same adapter. The commit button checks guarantee fields and calls submitOrder, which turns
 * adapter state into a JSON body and enqueues it with createOrderCallback. On success, selected
 * products trigger a second request handled by yxOrderCallback; otherwise, and after that step,
 * the user goes to OrderPayActivity carrying the shared orderCode.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.OrderAdapter3
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.CreditDialog
import com.lorrelix.homeinn.dialog.DescDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog
import com.lorrelix.homeinn.dialog.ScoreValidDialog
import com.lorrelix.homeinn.dialog.SpeedDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.BookingInfo
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.model.InvoiceInfo
import com.lorrelix.homeinn.model.OrderCode
import com.lorrelix.homeinn.model.RoomInfo
import com.lorrelix.homeinn.model.Ticket
import com.lorrelix.homeinn.model.MemberInfo as UserInfo
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.DateRange
import com.lorrelix.homeinn.util.HotelUtils
import kotlinx.android.synthetic.main.activity_order_submit.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap

/**
 * 订单提交页面
 */

class OrderSubmitActivity : BaseActivity() {

    /**
     * Room, booking details and hotel come from the "room_item", "info_item" and "hotel_item"
     * extras and feed both the adapter and the request bodies.
     */
    private lateinit var room: RoomInfo
    private lateinit var hotel: HotelInfo
    private lateinit var roomInfo: BookingInfo
    private lateinit var progressDialog: ProgressDialog
    private lateinit var toast: ToastDialog
    private lateinit var descDialog: DescDialog
    private lateinit var priceDialog: PriceDetailDialog
    private lateinit var backAlert: HomeInnAlertDialog
    private lateinit var yxAlert: HomeInnAlertDialog
    internal lateinit var speedDialog: SpeedDialog
    internal lateinit var creditDialog: CreditDialog
    private lateinit var userApi: UserAPIService
    private lateinit var orderApi: OrderAPIService
    internal lateinit var adapter: OrderAdapter3
    private lateinit var validDialog: ScoreValidDialog
    /**
     * Read from the "submit_type" extra: 0 shows money prices and submits directly; any other
     * value shows score totals and routes submission through validDialog.
     */
    private var submitType: Int = 0
    /**
     * Set from the create-order response and then reused by the product-order request, its retries
     * and every OrderPayActivity launch.
     */
    private var orderCode: String? = null

    /**
     * Each startActivityForResult call uses one of these request codes, and onActivityResult
     * dispatches on the same value; reqRefresh is internal and a RESULT_OK reply with it turns
     * credit on in the adapter.
     */
    companion object {
        private const val VALID_TIME_KEY = "valid_time"
        private const val COUNTDOWN_SECONDS: Int = 60
        private var reqContact = 0x114
        private var reqCoupon = 0x115
        internal var reqRefresh = 0x116
        private var reqInvoice = 0x117
        private var reqLmm = 0x118
    }


    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These casts go to non-null types, so the caller must supply both extras; casting a null
        // extra to a non-null type throws.
        room = intent.getSerializableExtra("room_item") as RoomInfo
        roomInfo = intent.getSerializableExtra("info_item") as BookingInfo
        submitType = intent.getIntExtra("submit_type", 0)

        // A missing hotel finishes the activity before any view or dialog exists, which is why
        // onDestroy checks whether priceDialog was initialized.
        val hotelInfo = intent.getSerializableExtra("hotel_item") as HotelInfo?
        if (hotelInfo != null) {
            hotel = hotelInfo
        } else {
            finish()
            return
        }
        setContentView(R.layout.activity_order_submit)
        creditDialog = CreditDialog(this)
        speedDialog = SpeedDialog(this)
        progressDialog = ProgressDialog(this)
        // Not cancelable, so after a product-order problem the user has to pick one of its two
        // buttons.
        yxAlert = HomeInnAlertDialog(this).cancelable(false)
        toast = ToastDialog(this)
        userApi = ServiceFactory.getUserService()
        orderApi = ServiceFactory.getOrderService()
        // Back-press confirmation: the first button finishes through FinishClickListener, and the
        // second has an empty listener that only closes the dialog.
        backAlert = HomeInnAlertDialog(this)
                .cancelable(true)
                .cancelOutside(true)
                .setContent(R.string.warning_order_submit_back)
                .setFirstButton(R.string.label_order_submit_back_ok, FinishClickListener(this))
                .setSecondButton(R.string.label_order_submit_back_cancel,
                        View.OnClickListener { })

        // The score confirmation dialog shares this activity's toast, progress dialog and order
        // API, and is given ResultConsumer(this) for its book step.
        validDialog = ScoreValidDialog(this).initContent(toast, progressDialog, orderApi)
                .book(ResultConsumer(this))
        validDialog.setCanceledOnTouchOutside(false)
        priceDialog = PriceDetailDialog(this)
        descDialog = DescDialog(this)
        setBackIconWhite()
        setToolbarColor(R.color.submit_title_color)
        findViewById<TextView>(com.lorrelix.homeinn.base.R.id.txt_title)?.setTextColor(
                ResourcesCompat.getColor(resources, R.color.white_text_color, theme)
        )
        hideToolbarSplit()
        // Shows the promotion's pop-up text once on entry, only when pop is true and the text is
        // non-empty.
        if (roomInfo.activity?.pop != null && roomInfo.activity!!.pop) {
            if (!roomInfo.activity!!.pop_content.isNullOrEmpty()) {
                toast.showMessage(roomInfo.activity!!.pop_content)
            }
        }
        submit_rv.layoutManager = LinearLayoutManager(this)
        submit_rv.setPullLoadMoreEnable(false)
        submit_rv.setPullRefreshEnable(false)
        submit_rv.setHeaderBackgroundColor(
                ResourcesCompat.getColor(resources, R.color.submit_title_color, theme)
        )
        // The adapter owns every editable value (counts, contact, coupons, guarantee card,
        // invoice, scenic orders); the activity reads them back at submit time.
        adapter = OrderAdapter3(this, room, hotel, roomInfo, submitType)
        val loc = AppPreferences.getLocationInfo()
        val code = intent.getStringExtra("sale_code")
        // sale_pos defaults to 0; a negative value means no sale entry applies, so hasGuarantee is
        // false, as it is for sale_pos -1.
        adapter.reserveCount = intent.getIntExtra("sale_pos", 0)
        adapter.extraLabel = code
        adapter.roomPolicy = loc
        adapter.hasGuarantee = adapter.reserveCount >= 0 && adapter.room.sale[adapter.reserveCount]
                .rules?.guarantee == true
        if (adapter.hasGuarantee) {
            // Guarantee defaults: a card type label, plus month and year taken from the date
            // dialog and zero-padded, so month 3 and year 27 give "03/27".
            adapter.guaranteeCardType = adapter.context.getString(R.string
                    .label_guarantee_card_type_m)
            adapter.typeDialog.changeType(
                    OrderAdapter3.SetFieldAndRefresh(adapter)
            )
            adapter.guaranteeMonth = adapter.dateDialog.monthValue
            adapter.guaranteeYear = adapter.dateDialog.yearValue
            val month: String = String.format("%02d", adapter.guaranteeMonth)
            val year: String = String.format("%02d", adapter.guaranteeYear)
            adapter.guaranteeDate = "$month/$year"
            adapter.dateDialog.changeDate(
                    OrderAdapter3.DateFormatCallback(adapter)
            )
        }
        // Runs after reserveCount, labels and guarantee fields are set, so rows built here already
        // see those values.
        adapter.refreshItems()
        // The picked contact's name and phone come back under reqContact.
        adapter.onContactClick = {
            MobclickAgent.onEvent(this, "book_submit_contact_choice")
            val intent = Intent(this, UserContactActivity::class.java).putExtra("is_sel", true)
            startActivityForResult(intent, reqContact)
        }
        // Sends the current coupon maps and coupon total to the coupon screen; its reply under
        // reqCoupon replaces the adapter's maps with the keys "date_ticket", "coupon_item" and
        // "sel_ticket" and the amount "coupon_price".
        adapter.onCouponSelect = { dateTickets, list, tickets, ticketNos, amount ->
            MobclickAgent.onEvent(this, "book_submit_coupons")
            val intent = Intent(this, CouponSelActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("ticket_date", list)
            bundle.putSerializable("date_ticket", dateTickets)
            bundle.putSerializable("coupon_item", tickets)
            bundle.putSerializable("sel_ticket", ticketNos)
            intent.putExtra("coupon_price", amount)
            intent.putExtras(bundle)
            startActivityForResult(intent, reqCoupon)
        }
        // The picked invoice returns under reqInvoice; support_special is true only when the
        // hotel's service list contains the given code.
        adapter.onInvoiceClick = {
            MobclickAgent.onEvent(this, "book_submit_invoice")
            val intent = Intent(this, UserInvoiceActivity::class.java)
            intent.putExtra("sel_model", true)
            //是否支持专用发票
            intent.putExtra("support_special", hotel.service.contains("1045"))
            startActivityForResult(intent, reqInvoice)
        }
        adapter.onCreditClick = CreditToggleHandler(this)

        adapter.onProductDescClick = { product ->
            descDialog.title(product.name).desc(product.desc).show()
        }

        // Requires roomInfo.score_rule to be non-null whenever this row can be clicked, because of
        // the non-null assertion.
        adapter.onScoreClick = {
            MobclickAgent.onEvent(this,
                    "order_submit_score_change_desp")
            descDialog.title(getString(R.string.label_order_score_desp_title))
                    .desc(HotelUtils.fromHtml(roomInfo.score_rule!!.intro))
                    .show()
        }

        adapter.onSpeedClick = SpeedDialogHandler(this)

        // Refreshes the bottom total: the money total when submitType is 0, otherwise the score
        // total; it is invoked after coupon and scenic-ticket changes.
        adapter.onPriceChanged = {
            if (submitType == 0) {
                findViewById<TextView>(R.id.order_price_text)
                        ?.text = adapter.computeTotalPrice().toString()
            } else {
                findViewById<TextView>(R.id.order_price_text)
                        ?.text = adapter.getTotalScore().toString()
            }
        }
        adapter.onScenicClick = {
            val intent = Intent(this, LandmarkTicketActivity::class.java)
            startActivityForResult(intent, reqLmm)
        }
        // Coupons are pre-selected only when the booking has coupons and is_btg is false.
        if (roomInfo.coupons.isNotEmpty() && !roomInfo.is_btg) {
            val ticketDates = HotelUtils.extractDates(roomInfo.coupons)
            val tickets = HotelUtils.groupTicketNos(roomInfo.coupons)
            val coupons = HotelUtils.collectTickets(roomInfo.coupons)
            val availableDates = HashMap<String, String>()
            // 满减活动不可与优惠券同用时不自动选券
            if (roomInfo.activity == null || !roomInfo.activity!!.reduce
                    || (roomInfo.activity!!.can_coupon && roomInfo.activity!!.reduce)) {
                // Greedy pick per date: tickets are sorted by price from high to low, and the
                // first one still present in the map and not yet marked isSel is taken. Marking it
                // keeps the same ticket number from being used on another date. With two dates
                // that both offer tickets of 50 and 30, the first date gets 50, the second gets
                // 30, and price becomes 80.
                var price = 0
                // 每天自动选中面额最大的可用券
                for (coupon in roomInfo.coupons) {
                    val sorted = coupon.tickets.sortedWith(TicketPriceComparator()).toTypedArray()
                    for (t in sorted) {
                        if (coupons[t.ticket_no] != null && !coupons[t.ticket_no]!!.isSel) {
                            availableDates[coupon.date] = t.ticket_no
                            coupons[t.ticket_no]!!.isSel = true
                            price += t.price
                            break
                        }
                    }
                }

                // These four maps are the ones the coupon screen's reply overwrites later, except
                // selectedItems, which only this block sets.
                adapter.scenicSelection = tickets
                adapter.selectedItems = ticketDates
                adapter.ticketsByDate = coupons
                adapter.dateKeys = availableDates
                adapter.couponAmount = price
                // The total is recomputed before the rows are redrawn, so the price text and the
                // coupon rows agree.
                adapter.onPriceChanged.invoke()
                adapter.notifyDataSetChanged()
            }
        }

        // Money mode: the price breakdown dialog is filled at click time, so it reflects whatever
        // the adapter holds when tapped.
        if (this.submitType == 0) {
            findViewById<TextView>(R.id.price_tag).visibility = View.VISIBLE
            findViewById<TextView>(R.id.score_tag).visibility = View.GONE
            findViewById<Button>(R.id.commit_order_btn).text =
                    getString(R.string.label_submit_order)
            findViewById<LinearLayout>(R.id.price_click_layout).setOnClickListener {
                priceDialog.setRoom(
                        roomInfo,
                        adapter.roomCount,
                        adapter.speedEnabled,
                        adapter.productCounts,
                        adapter.computeTotalPrice(),
                        adapter.couponAmount,
                        adapter.user?.score_speed_times.toString(),
                        adapter.scorePrice,
                        adapter.scenicOrders
                )
                priceDialog.show()
            }
        } else {
            findViewById<TextView>(R.id.price_tag).visibility = View.GONE
            findViewById<TextView>(R.id.score_tag).visibility = View.VISIBLE
            // Score mode checks the total score times roomCount against the user's points only
            // here in onCreate; 800 per room × 2 rooms = 1600 against 1500 points disables the
            // button. With no user, the button stays enabled.
            if (adapter.user != null) {
                val score = adapter.getTotalScore() * adapter.roomCount
                if (score > adapter.user!!.points) {
                    findViewById<Button>(R.id.commit_order_btn).text =
                            getString(R.string.label_score_not_enough)
                    findViewById<Button>(R.id.commit_order_btn).isEnabled = false
                } else {
                    findViewById<Button>(R.id.commit_order_btn).text =
                            getString(R.string.label_submit_score_order)
                    findViewById<Button>(R.id.commit_order_btn).isEnabled = true
                }
            } else {
                findViewById<Button>(R.id.commit_order_btn).text =
                        getString(R.string.label_submit_score_order)
                findViewById<Button>(R.id.commit_order_btn).isEnabled = true
            }

            findViewById<LinearLayout>(R.id.price_click_layout).setOnClickListener {
                priceDialog.setScoreRoom(
                        roomInfo,
                        adapter.roomCount,
                        adapter.getTotalScore())
                priceDialog.show()
            }
        }
        // Initial bottom total; later updates go through onPriceChanged.
        if (this.submitType == 0) {
            findViewById<TextView>(R.id.order_price_text)
                    ?.text = adapter.computeTotalPrice().toString()
        } else {
            findViewById<TextView>(R.id.order_price_text)
                    ?.text = adapter.getTotalScore().toString()
        }
        // Guarantee fields are checked in order (card number, name, card time), and the first
        // blank one shows its warning and stops the submit.
        findViewById<Button>(R.id.commit_order_btn).setOnClickListener {
            MobclickAgent.onEvent(this, "book_submit_confirm")
            if (submitType == 0) {
                //提交订单
                if (adapter.hasGuarantee) {
                    if (adapter.guaranteeCardNum.isNullOrBlank()) {
                        toast.showMessageRes(R.string.warning_need_guarantee_num)
                        return@setOnClickListener
                    }
                    if (adapter.guaranteeName.isNullOrBlank()) {
                        toast.showMessageRes(R.string.warning_need_guarantee_f_name)
                        return@setOnClickListener
                    }
                    if (adapter.guaranteeCardTime.isNullOrBlank()) {
                        toast.showMessageRes(R.string.warning_need_guarantee_l_name)
                        return@setOnClickListener
                    }
                }
                // An empty code keeps the score and validate_code fields out of the request.
                submitOrder("")
            } else {
                // Score mode does not call submitOrder here; it shows validDialog with the total
                // score for all rooms, and that dialog was built with ResultConsumer(this).
                validDialog.setContent(HotelUtils.fromHtml(getString(
                        R.string.score_valid_message_format,
                        (adapter.getTotalScore() *  adapter.roomCount))
                )
                ).show()
            }
        }
        // The adapter is attached last, after every callback and pre-selection is in place.
        submit_rv.adapter = adapter
    }

    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The contact reply fills the adapter's name and phone, and the rows are redrawn.
        if (requestCode == reqContact && resultCode == RESULT_OK && data != null) {
            adapter.userName = data.getStringExtra("name")
            adapter.userPhone = data.getStringExtra("phone")
            adapter.notifyDataSetChanged()
        } else if (requestCode == reqCoupon && resultCode == RESULT_OK && data != null) {
            val extras = data.extras
            val map = extras.getSerializable("date_ticket")
                      as HashMap<String, Array<String>>
            val tickets = extras.getSerializable("coupon_item")
                      as HashMap<String, Ticket>
            val dateTickets = extras.getSerializable("sel_ticket")
                      as HashMap<String, String>? ?: HashMap<String, String>()
            val couponAmount = data.getIntExtra("coupon_price", 0)
            adapter.scenicSelection = map
            adapter.ticketsByDate = tickets
            adapter.dateKeys = dateTickets
            adapter.couponAmount = couponAmount
            adapter.onPriceChanged.invoke()
            adapter.notifyDataSetChanged()
        } else if (requestCode == reqRefresh && resultCode == RESULT_OK) {
            adapter.setCreditEnabled(true)
        } else if (requestCode == reqInvoice) {
            val invoiceInfo = if (resultCode == RESULT_OK && data != null) {
                data.getSerializableExtra("invoice_data") as InvoiceInfo
            } else {
                null
            }
            adapter.invoice = invoiceInfo
            adapter.notifyDataSetChanged()
        } else if (requestCode == reqLmm && resultCode == RESULT_OK) {
            val element = JsonParser().parse(data?.getStringExtra("json"))
            val json = element.asJsonObject
            adapter.scenicOrders.add(json)
            adapter.refreshItems()
            adapter.onPriceChanged.invoke()
        }
    }

    /**
     * Builds a flat map of string fields from adapter state, copies it into a JsonObject, and adds
     * nested guarantee and scenic-order parts. A non-empty code marks a points order and adds the
     * score and validation code.
     */
    internal fun submitOrder(code: String) {
        val map = HashMap<String, String?>()
        // Elements 1 and 2 of the range are sent as the start and end dates in yyyy-MM-dd form.
        val calendars = DateRange.getRange()
        map["hotel_code"] = adapter.hotel.code
        map["start_date"] = HotelUtils.formatDate(calendars[1], "yyyy-MM-dd")
        map["end_date"] = HotelUtils.formatDate(calendars[2], "yyyy-MM-dd")
        map["room_type"] = adapter.room.room_type
        map["amount"] = adapter.roomCount.toString()
        map["contact_name"] = adapter.userName ?: ""
        map["contact_phone"] = adapter.userPhone ?: ""
        map["auth_token"] = if (adapter.user != null) adapter.user!!.auth_token else ""
        // sale_code is sent only when a label is set and speed-up is off.
        if (adapter.extraLabel != null && adapter.extraLabel != "" && !adapter.speedEnabled) {
            map["sale_code"] = if (adapter.extraLabel != null) adapter.extraLabel!! else ""
        }
        // must_pay is added when a sale label applies with speed-up off, or when the user's level
        // requires payment. It is "1" if the chosen sale's rules set must_pay or the level
        // requires it, else "0". For example, a label with rules must_pay false and a level
        // without must_pay sends "0"; no label and no such level omits the key.
        if ((!adapter.extraLabel.isNullOrEmpty() && !adapter.speedEnabled)
                || (adapter.user != null && adapter.userLevel != null && adapter.userLevel!!.must_pay)) {
            map["must_pay"] = if (adapter.reserveCount >= 0
                    && adapter.room.sale[adapter.reserveCount].rules?.must_pay == true) {
                "1"
            } else if (adapter.user != null && adapter.userLevel != null && adapter.userLevel!!.must_pay) {
                "1"
            } else {
                "0"
            }
        }
        if (code.isNotEmpty()) {
            map["score"] = (adapter.getTotalScore() * adapter.roomCount).toString()
            map["validate_code"] = code
        }
        if (adapter.speedEnabled) {
            map["speed_up"] = "1"
        }
        // order_source is the UMENG_CHANNEL meta-data value read through HotelUtils.
        map["order_source"] = HotelUtils.getMetaData(adapter.context, "UMENG_CHANNEL")
        map["purpose"] = adapter.purpose
        // roomPolicy holds the stored location info; each copied field falls back to an empty
        // string when null.
        if (adapter.roomPolicy != null) {
            map["location_city"] = if (adapter.roomPolicy!!.city != null) adapter.roomPolicy!!.city else ""
            map["location_area"] = if (adapter.roomPolicy!!.address != null) adapter.roomPolicy!!.address else ""
            map["location_street"] = if (adapter.roomPolicy!!.phone != null) adapter.roomPolicy!!.phone else ""
        }
        // Example: can_coupon false with couponAmount 20 omits the offer code; with couponAmount 0
        // it is sent, provided amount > 0, reduce is true and speed-up is off.
        if (adapter.roomInfo.activity != null
                && adapter.roomInfo.activity!!.amount > 0
                && adapter.roomInfo.activity!!.reduce
                && (adapter.roomInfo.activity!!.can_coupon || adapter.couponAmount <= 0)
                && !adapter.speedEnabled) {
            map["special_offer_code"] = adapter.roomInfo.activity!!.code
        }
        if (adapter.aliCredit) {
            map["ali_credit"] = "1"
        }
        // Points are used to pay only when speed-up, credit, products and scenic orders are all
        // absent, and the chosen option index is in range with a score no higher than the user's
        // points.
        if (!adapter.speedEnabled && !adapter.aliCredit && adapter.productCounts.isEmpty()
                && adapter.scoreOptionIndex >= 0
                && adapter.roomInfo.score_rule != null
                && adapter.roomInfo.score_rule!!.options != null
                && adapter.roomInfo.score_rule!!.options!!.size > adapter.scoreOptionIndex
                && adapter.roomInfo.score_rule!!.options!![adapter.scoreOptionIndex].score <= adapter.user!!.points
                && adapter.scenicOrders.size() == 0) {
            map["pay_score"] = adapter.roomInfo.score_rule!!.options!![adapter.scoreOptionIndex].score.toString()
        }
        map["device_id"] = AppPreferences.getUmToken()
        map["version"] = "7.0.0"
        if (adapter.invoice != null) {
            // Spaces are stripped from the invoice title; type 0 also carries the tax and bank
            // fields.
            map["invoice_title"] = Regex(" ").replace(adapter.invoice!!.invoice_head, "")
            map["invoice_type"] = adapter.invoice!!.type.toString()
            if (adapter.invoice!!.type == 0) {
                map["tax_code"] = adapter.invoice!!.tax_code
                map["bank_name"] = adapter.invoice!!.bank_name
                map["bank_acc"] = adapter.invoice!!.bank_acc
                map["invoice_address"] = adapter.invoice!!.address
                map["invoice_mobile"] = adapter.invoice!!.mobile
            }
        }
        val dailyCoupons = adapter.getDailyCoupons(adapter.roomInfo)
        // Daily coupons are sent only for a single room with speed-up off and no scenic tickets.
        if (dailyCoupons != null && adapter.roomCount == 1 && !adapter.speedEnabled && adapter.scenicOrders.size() == 0) {
            map["daily_coupons"] = dailyCoupons
        }
        // Each map entry is copied as a string property; a null value is stored as JSON null.
        val json = Gson()
        val body = JsonObject()
        map.forEach { (k, v ) ->
            body.addProperty(k, v)
        }
        // The progress dialog stays up until one of the callbacks dismisses it.
        progressDialog.show()
        // The map is cleared only after its entries were copied into body, so the guarantee fields
        // appear nested under "guarantee" and not at the top level. The card number loses its
        // spaces, and an analytics event records the card type.
        if (adapter.hasGuarantee) {
            map.clear()
            map["card_type"] = adapter.guaranteeCardType
            map["card_no"] = Regex(" ").replace(adapter.guaranteeCardNum, "")
            map["valid_date"] = adapter.guaranteeDate
            map["card_surname"] = adapter.guaranteeName
            map["card_name"] = adapter.guaranteeCardTime
            body.add("guarantee", json.toJsonTree(map))
            MobclickAgent.onEvent(this, "guarantee_order_submit", HashMap<String, String>().apply {
                put("card_type", adapter.guaranteeCardType ?: "")
            })
        }
        // scenicOrders is added as a whole under lmm_order when it has at least one order.
        if (adapter.scenicOrders.size() != 0) {
            body.add("lmm_order", adapter.scenicOrders)
        }
        // The request runs asynchronously, and createOrderCallback handles both outcomes on the
        // main thread.
        orderApi.bodyCreateOrder(body).enqueue(createOrderCallback)
    }

    /**
     * A created order needs an HTTP success, result_code 0 and non-null data; otherwise the
     * server's message or a generic no-response text is shown.
     */
    private val createOrderCallback = object : Callback<ApiResponse<OrderCode>> {
        override fun onResponse(call: Call<ApiResponse<OrderCode>>, response: Response<ApiResponse<OrderCode>>) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    // Sets the chosen invoice as default with empty callbacks, so its outcome
                    // never affects navigation.
                    if (adapter.invoice != null) {
                        val invoiceId = adapter.invoice!!.invoice_id
                        val token = AppPreferences.getAuthToken()
                        orderApi.postDefaultInvoice(invoiceId, token)
                                .enqueue(object : Callback<String> {
                                    override fun onFailure(call: Call<String>, t: Throwable) {
                                    }

                                    override fun onResponse(call: Call<String>,
                                                            response: Response<String>) {
                                    }
                                })
                    }
                    // Stored before the product request so that its retries and the payment screen
                    // can reuse it.
                    orderCode = response.body()!!.data!!.order_code
                    AppPreferences.incrementNotCheckIn()
                    // Selected products are sent as a second request, with ids and counts joined
                    // in the same loop so their positions match, and the trailing comma cut off.
                    // Products with id 7 × 2 and id 9 × 1 give "7,9" and "2,1". The progress
                    // dialog stays up for yxOrderCallback.
                    if (adapter.productCounts.size > 0) {
                        val params = HashMap<String, String>()
                        params.put("auth_token", adapter.user?.auth_token ?: "")
                        params.put("hotel_code", hotel.code)
                        params.put("order_code", orderCode ?: "")
                        val ids = StringBuilder()
                        val values = StringBuilder()
                        for (p in adapter.productCounts.keys) {
                            ids.append(p.id).append(",")
                            values.append(adapter.productCounts[p].toString()).append(",")
                        }
                        params.put("product_ids", ids.substring(0, ids.length - 1))
                        params.put("product_nums", values.substring(0, values.length - 1))
                        params.put("client_info", "android")
                        params.put("device_id", AppPreferences.getUmToken())
                        params.put("version", "7.0.0")
                        orderApi.postCreateYXOrder(params).enqueue(yxOrderCallback)
                    } else {
                        // Without products the user info request is only issued, since its
                        // callback ignores the result; the payment screen opens and this activity
                        // finishes.
                        userApi.getUserInfo(AppPreferences.getAuthToken()).enqueue(userInfoCallback)
                        val data = Intent(this@OrderSubmitActivity, OrderPayActivity::class.java)
                        data.putExtra("is_new_order", true)
                        data.putExtra("is_submit_order", true)
                        data.putExtra("order_code", orderCode)
                        startActivity(data)
                        progressDialog.dismiss()
                        finish()
                    }
                } else {
                    progressDialog.dismiss()
                    toast.showMessage(response.body()?.result)
                }
            } else {
                progressDialog.dismiss()
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<OrderCode>>, t: Throwable) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }
    }

    /**
     * Shows the progress dialog again because retries start from the alert after it was dismissed.
     */
    private fun createYxOrder(params: HashMap<String, String>) {
        progressDialog.show()
        orderApi.postCreateYXOrder(params).enqueue(yxOrderCallback)
    }


    /**
     * The main order already exists when this runs, so each problem path offers two choices: go on
     * to payment with orderCode, or retry the product request. A retry rebuilds the parameters
     * from the current productCounts. Success goes straight to payment.
     */
    private val yxOrderCallback = object : Callback<ApiResponse<OrderCode>> {
        override fun onFailure(call: Call<ApiResponse<OrderCode>>, t: Throwable) {
            progressDialog.dismiss()
            yxAlert.setContent(R.string.label_api_no_response)
                    .setFirstButton(R.string.label_yx_order_cancel,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    userApi.getUserInfo(AppPreferences.getAuthToken())
                                            .enqueue(userInfoCallback)
                                    val data = Intent(this@OrderSubmitActivity,
                                            OrderPayActivity::class.java
                                    )
                                    data.putExtra("is_new_order", true)
                                    data.putExtra("is_submit_order", true)
                                    data.putExtra("order_code", orderCode)
                                    startActivity(data)
                                    progressDialog.dismiss()
                                    finish()
                                }
                            })
                    .setSecondButton(R.string.label_retry,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    if (adapter.productCounts.size > 0) {
                                        val params = HashMap<String, String>()
                                        params.put("auth_token", adapter.user?.auth_token ?: "")
                                        params.put("hotel_code", hotel.code)
                                        params.put("order_code", orderCode ?: "")
                                        val ids = StringBuilder()
                                        val values = StringBuilder()
                                        for ((p, u) in adapter.productCounts) {
                                            ids.append(p.id).append(",")
                                            values.append(u).append(",")
                                        }
                                        params.put("product_ids", ids.substring(0, ids.length - 1))
                                        params.put("product_nums", values.substring(0, values.length - 1))
                                        params.put("client_info", "android")
                                        params.put("device_id", AppPreferences.getUmToken())
                                        params.put("version", "7.0.0")
                                        createYxOrder(params)
                                    }
                                }
                            })
                    .show()
        }

        override fun onResponse(call: Call<ApiResponse<OrderCode>>,
                                response: Response<ApiResponse<OrderCode>>?) {
            // Dismissed first so that the alert or navigation below is not covered by it.
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    userApi.getUserInfo(AppPreferences.getAuthToken()).enqueue(userInfoCallback)
                    val data = Intent(this@OrderSubmitActivity, OrderPayActivity::class.java)
                    data.putExtra("is_new_order", true)
                    data.putExtra("is_submit_order", true)
                    data.putExtra("order_code", orderCode)
                    startActivity(data)
                    progressDialog.dismiss()
                    finish()
                } else {
                    // The server's own message is shown as the alert text when result_code is not
                    // 0.
                    yxAlert.setContent(response.body()?.result)
                            .setFirstButton(R.string.label_yx_order_cancel,
                                    object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            userApi.getUserInfo(AppPreferences.getAuthToken())
                                                    .enqueue(userInfoCallback)
                                            val data = Intent(this@OrderSubmitActivity,
                                                    OrderPayActivity::class.java)
                                            data.putExtra("is_new_order", true)
                                            data.putExtra("is_submit_order", true)
                                            data.putExtra("order_code", orderCode)
                                            startActivity(data)
                                            progressDialog.dismiss()
                                            finish()
                                        }
                                    })
                            .setSecondButton(R.string.label_retry,
                                    object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            if (adapter.productCounts.size > 0) {
                                                val params = HashMap<String, String>()
                                                params.put("auth_token",
                                                        adapter.user?.auth_token ?: "")
                                                params.put("hotel_code", hotel.code)
                                                params.put("order_code",
                                                        orderCode?.let { it } ?: "")
                                                val ids = StringBuilder()
                                                val values = StringBuilder()
                                                for ((p, u) in adapter.productCounts) {
                                                    ids.append(p.id).append(",")
                                                    values.append(u).append(",")
                                                }
                                                params.put("product_ids",
                                                        ids.substring(0, ids.length - 1))
                                                params.put("product_nums",
                                                        values.substring(0,
                                                                values.length - 1))
                                                params.put("client_info", "android")
                                                params.put("device_id",
                                                        AppPreferences.getUmToken())
                                                params.put("version", "7.0.0")
                                                createYxOrder(params)
                                            }
                                        }
                                    })
                            .show()
                }
            } else {
                // An HTTP failure or a missing response shows the same two choices as onFailure,
                // with the generic no-response text.
                yxAlert.setContent(R.string.label_api_no_response)
                        .setFirstButton(R.string.label_yx_order_cancel,
                                object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        userApi.getUserInfo(AppPreferences.getAuthToken())
                                                .enqueue(userInfoCallback)
                                        val data = Intent(this@OrderSubmitActivity,
                                                OrderPayActivity::class.java)
                                        data.putExtra("is_new_order", true)
                                        data.putExtra("is_submit_order", true)
                                        data.putExtra("order_code", orderCode)
                                        startActivity(data)
                                        progressDialog.dismiss()
                                        finish()
                                    }
                                })
                        .setSecondButton(R.string.label_retry,
                                object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        if (adapter.productCounts.size > 0) {
                                            val params = HashMap<String, String>()
                                            params.put("auth_token",
                                                    adapter.user?.auth_token ?: "")
                                            params.put("hotel_code", hotel.code)
                                            params.put("order_code",
                                                    orderCode?.let { it } ?: "")
                                            val ids = StringBuilder()
                                            val values = StringBuilder()
                                            for ((p, u) in adapter.productCounts) {
                                                ids.append(p.id).append(",")
                                                values.append(u).append(",")
                                            }
                                            params.put("product_ids",
                                                    ids.substring(0, ids.length - 1))
                                            params.put("product_nums",
                                                    values.substring(0,
                                                            values.length - 1))
                                            params.put("client_info", "android")
                                            params.put("device_id", AppPreferences.getUmToken())
                                            params.put("version", "7.0.0")
                                            createYxOrder(params)
                                        }
                                    }
                                })
                        .show()
            }
        }
    }

    /**
     * Both handlers are empty, so the user info refresh is issued and its result is not used here.
     */
    private val userInfoCallback = object : Callback<ApiResponse<UserInfo>> {
        override fun onFailure(call: Call<ApiResponse<UserInfo>>, t: Throwable) {
        }

        override fun onResponse(call: Call<ApiResponse<UserInfo>>,
                                response: Response<ApiResponse<UserInfo>>) {
        }
    }

    /**
     * Back is routed to the confirmation dialog instead of finishing at once.
     */
    override fun onBackPressed() {
        backAlert.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // If onCreate returned early, these lateinit fields are unset; priceDialog is assigned
        // after toast, progressDialog and validDialog, so once it is set all four can be
        // dismissed.
        if (!::priceDialog.isInitialized) return
        toast.dismiss()
        progressDialog.dismiss()
        validDialog.dismiss()
        priceDialog.dismiss()
    }

    /**
     * Pairs with onPause to report page sessions to the analytics SDK.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Sorts tickets from the highest price down (50 before 30), which lets the auto-selection loop
     * try the largest coupon first.
     */
    private class TicketPriceComparator : Comparator<Ticket> {
        override fun compare(r1: Ticket, r2: Ticket): Int {
            return r2.price.compareTo(r1.price)
        }
    }
}
