/*
 * Shows one scenic product's ticket goods, lets the user pick a date and count for each goods, and
 * returns an order JSON to the caller. onCreate fills the header from intent extras and loads the
 * goods list into TicketAdapter. Picking a goods loads its dated tickets, and setupCalendar then
 * opens the date overlay. "添加" stores the chosen ticket in selectedGoodsMap and refreshes the
 * total. "确认" starts TravelerAddActivity, and onActivityResult merges the returned traveller with
 * every stored ticket. The selection fields are shared by all these callbacks, and the text of
 * btn_scenic_product doubles as the mode switch between adding and confirming.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.an.xrecyclerview.view.XRecyclerView
import com.bumptech.glide.Glide
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.ScenicProductTicket
import com.lorrelix.homeinn.model.TicketGoods
import com.lorrelix.homeinn.adapter.CalendarPager
import com.lorrelix.homeinn.adapter.TicketAdapter
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.dialog.ProductTicketDescDialog
import com.lorrelix.homeinn.view.RoundImageView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScenicProductInfoActivity : BaseActivity() {

    /**
     * A single dialog is created in onCreate and reused for every goods description; setData
     * replaces its contents before each show.
     */
    lateinit var mInfoDailog: ProductTicketDescDialog
    /**
     * This overlay holds the calendar and the count controls. Its visibility decides what back
     * does, and setupCalendar returns early while it is shown.
     */
    lateinit var mDateLayout: ViewGroup
    private lateinit var mAdapter: TicketAdapter

    private var productId = ""
    private var productName = ""
    private var goodsId = ""
    private var goodsName = ""


    private val orderService = ServiceFactory.getOrderService()
    /**
     * Holds the dated tickets of the goods loaded last. Each loadScenicGoods response replaces it
     * before it is handed to CalendarPager.
     */
    private var tickets = arrayOf<TicketGoods>()
    /**
     * Set by the calendar callback. It is cleared when another goods is picked, so "添加" cannot
     * attach a ticket picked under the previous goods.
     */
    private var selectedTicket: TicketGoods? = null
    /**
     * The goods whose calendar is open. The calendar callback links picked tickets back to it, and
     * it is the key used when adding to selectedGoodsMap.
     */
    private var selectedGoods: ScenicProductTicket? = null
    /**
     * Keyed by goods_id. Each value's selectedTickets list holds every ticket added for that
     * goods, and this map is the only source for the total and the order JSON.
     */
    private var selectedGoodsMap = mutableMapOf<String, ScenicProductTicket>()
    /**
     * Kept so the adapter can be given the same array again after a ticket is added.
     */
    private var goodsList = arrayOf<ScenicProductTicket>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scenic_product_info)
        productId = intent.getStringExtra("product_id")
        productName = intent.getStringExtra("product_name")
        findViewById<TextView>(R.id.txt_scenic_product_info_name).text = productName
        findViewById<TextView>(R.id.txt_scenic_product_info_address).text = intent.getStringExtra("product_address")
        Glide.with(this).load(intent.getStringExtra("product_img"))
                .placeholder(R.drawable.default_homeinns_icon)
                .fallback(R.drawable.default_homeinns_icon)
                .error(R.drawable.default_homeinns_icon)
                .dontAnimate().into(findViewById<RoundImageView>(R.id.img_scenic_product_info))

        mDateLayout = findViewById(R.id.layout_ticket_date)
        mInfoDailog = ProductTicketDescDialog(this)
        findViewById<XRecyclerView>(R.id.rv_scenic_product_ticket).setPullLoadMoreEnable(false)
        findViewById<XRecyclerView>(R.id.rv_scenic_product_ticket).setPullRefreshEnable(false)
        findViewById<XRecyclerView>(R.id.rv_scenic_product_ticket).layoutManager = LinearLayoutManager(this)
        // The three callbacks handle a description click, a goods pick and a ticket removal, in
        // that order.
        mAdapter = TicketAdapter(
                this,
                {
                    mInfoDailog.setData(it)
                    mInfoDailog.show()
                },
                {
                    goodsId = it.goods_id
                    goodsName = it.name
                    selectedTicket = null
                    // The request is asynchronous and its callback runs later on the main thread,
                    // so selectedGoods is already assigned when setupCalendar runs.
                    loadScenicGoods(productId, it.goods_id)
                    selectedGoods = it
                }, {
            // Removal finds the owning list through the back reference set in the calendar
            // callback. An emptied goods stays in the map and adds zero to the totals.
            it.ticket?.selectedTickets?.remove(it)
            updateTotalText()
        })
        findViewById<XRecyclerView>(R.id.rv_scenic_product_ticket).adapter = mAdapter

        loadProductTickets(productId)

        findViewById<ImageView>(R.id.btn_close).setOnClickListener {
            hideDateLayout()
        }

    }

    private fun isDateLayoutShown(): Boolean {
        return findViewById<FrameLayout>(R.id.layout_ticket_date).visibility == View.VISIBLE
    }

    private fun hideDateLayout() {
        mDateLayout.visibility = View.GONE
        // Switching the label back to "确认" puts the shared button into confirm mode, because its
        // click listener picks the action from this text.
        findViewById<Button>(R.id.btn_scenic_product).text = "确认"
    }

    private fun loadProductTickets(productId: String?) {
        // A blank id sends no request and leaves the current state unchanged.
        if (productId.isNullOrBlank()) {
            return
        }
        showState(STATE_LOADING)
        orderService.getScenicProductInfo(productId!!).enqueue(object : Callback<ApiResponse<Array<ScenicProductTicket>>> {
            override fun onFailure(call: Call<ApiResponse<Array<ScenicProductTicket>>>?, t: Throwable?) {
                showState(STATE_NO_RESPONSE)
            }

            override fun onResponse(call: Call<ApiResponse<Array<ScenicProductTicket>>>?, response: Response<ApiResponse<Array<ScenicProductTicket>>>?) {
                // Content is shown before the body is checked. A missing body switches to the
                // no-response state, and an unsuccessful response keeps the previous list.
                showState(STATE_CONTENT)
                if (response?.isSuccessful!!) {
                    goodsList = response.body()?.data ?: run {
                        showState(STATE_NO_RESPONSE)
                        return
                    }
                    mAdapter.setData(goodsList)
                }
            }
        })
    }

    // Builds the order JSON from the traveller returned by TravelerAddActivity
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 801 is the request code used when TravelerAddActivity is started from the "确认" action.
        if (requestCode == 801) {
            when (resultCode) {
                Activity.RESULT_OK -> {

                    val obj = JsonObject()
                    obj.addProperty("phone", data?.getStringExtra("traveller_phone"))
                    obj.addProperty("name", data?.getStringExtra("traveller_name"))
                    obj.addProperty("card_no", data?.getStringExtra("traveller_credential"))
                    obj.addProperty("card_type", data?.getStringExtra("traveller_credential_type"))

                    obj.addProperty("product_id", productId)
                    obj.addProperty("product_name", productName)
                    val goods = JsonArray()
                    // One entry is built per added ticket, not per goods. For example, two dates
                    // of the same goods give two entries with the same goods_id, and each entry
                    // repeats the traveller phone and name.
                    selectedGoodsMap.values.forEach { product ->
                        product.selectedTickets?.forEach {
                            val one = JsonObject()

                            one.addProperty("goods_id", product.goods_id)
                            one.addProperty("goods_name", product.name)
                            one.addProperty("price", it.price)
                            one.addProperty("amount", it.count)
                            one.addProperty("visit_date", it.date)

                            one.addProperty("phone", data?.getStringExtra("traveller_phone"))
                            one.addProperty("name", data?.getStringExtra("traveller_name"))
                            goods.add(one)
                        }
                    }
                    obj.add("goods", goods)
                    // If the returned intent is null, the result carries no intent and so no json
                    // extra.
                    data?.putExtra("json", obj.toString())
                    setResult(resultCode, data)
                    finish()
                }
                // A cancelled traveller screen closes this screen too and passes the cancel to the
                // caller.
                Activity.RESULT_CANCELED -> {
                    setResult(resultCode)
                    finish()
                }
            }
        }
    }


    override fun onBackPressed() {
        // Back first closes an open date overlay. Only when the overlay is hidden does it leave
        // the screen.
        if (isDateLayoutShown()) {
            hideDateLayout()
        } else {
            super.onBackPressed()
        }
    }

    override fun onRetry() {
        // Retry reloads only the goods list. Selections already in selectedGoodsMap are kept.
        loadProductTickets(productId)
    }

    private fun setupCalendar() {
        if (isDateLayoutShown()) {
            return
        }
        val tabLayout: TabLayout = findViewById(R.id.tab_layout_month)
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout.tabGravity = TabLayout.GRAVITY_CENTER
        findViewById<ViewPager>(R.id.vp_calendar).offscreenPageLimit = 1
        // The callback stores the picked ticket and links it to the current goods. The remove
        // callback relies on that link.
        val adapter = CalendarPager(supportFragmentManager, tickets) {
            selectedTicket = it
            selectedTicket?.ticket = selectedGoods
        }
        findViewById<ViewPager>(R.id.vp_calendar).adapter = adapter
        tabLayout.setupWithViewPager(findViewById(R.id.vp_calendar))
        mDateLayout.visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_scenic_product).text = "添加"
        // The count lives only in txt_ticket_num's text. Each setupCalendar call replaces these
        // listeners, and the count from the previous goods carries over because the text is not
        // reset.
        findViewById<ImageButton>(R.id.btn_add).setOnClickListener {
            var count = findViewById<TextView>(R.id.txt_ticket_num).text.toString().toInt()
            if (count >= 0) {
                findViewById<TextView>(R.id.txt_ticket_num).text = "${++count}"
            }
        }
        findViewById<ImageButton>(R.id.btn_dec).setOnClickListener {
            var count = findViewById<TextView>(R.id.txt_ticket_num).text.toString().toInt()
            // Decrementing stops at 0, and a count of 0 makes "添加" do nothing.
            if (count > 0) {
                findViewById<TextView>(R.id.txt_ticket_num).text = "${--count}"
            }
        }
        findViewById<Button>(R.id.btn_scenic_product).setOnClickListener {
            val action = findViewById<Button>(R.id.btn_scenic_product).text.toString()
            if (action == "添加") {
                val count = findViewById<TextView>(R.id.txt_ticket_num).text.toString().toInt()
                // Without a picked ticket or with a zero count, nothing is added and the overlay
                // stays open.
                if (selectedTicket != null && count > 0) {
                    selectedTicket!!.count = count
                    // An existing goods entry keeps its list and gets the ticket appended. A goods
                    // added for the first time gets a fresh list. Adding the same ticket twice
                    // appends it twice.
                    if (selectedGoodsMap.containsKey(selectedGoods!!.goods_id)) {
                        selectedGoodsMap[selectedGoods!!.goods_id]!!.selectedTickets?.add(selectedTicket!!)
                    } else {
                        selectedGoods!!.selectedTickets = ArrayList<TicketGoods>()
                        selectedGoods!!.selectedTickets?.add(selectedTicket!!)
                        selectedGoodsMap[selectedGoods!!.goods_id] = selectedGoods!!
                    }

                    updateTotalText()
                    // Passing goodsList again and notifying redraws the rows so the new selection
                    // appears.
                    mAdapter.setData(goodsList)
                    mAdapter.notifyDataSetChanged()
                    hideDateLayout()
                }
            } else if (action == "确认") {
                val intent = Intent(this, TravelerAddActivity::class.java)
                startActivityForResult(intent, 801)
            }
        }
    }

    private fun loadScenicGoods(productId: String, scenicGoodsId: String) {
        showState(STATE_LOADING)
        orderService.getScenicGoodsInfo(productId, scenicGoodsId).enqueue(object : Callback<ApiResponse<Array<TicketGoods>>> {
            override fun onFailure(call: Call<ApiResponse<Array<TicketGoods>>>?, t: Throwable?) {
                showState(STATE_NO_RESPONSE)
            }

            override fun onResponse(call: Call<ApiResponse<Array<TicketGoods>>>?, response: Response<ApiResponse<Array<TicketGoods>>>?) {
                showState(STATE_CONTENT)
                // A missing body shows the no-response state and leaves the calendar closed.
                tickets = response?.body()?.data ?: run {
                    showState(STATE_NO_RESPONSE)
                    return
                }
                setupCalendar()
            }
        })
    }

    /**
     * Sums count and count times price over every stored ticket. For example, 2 tickets at 50 and
     * 1 at 80 give 3 tickets and 180.0, shown as "已选 3 张, 共¥180.0 ".
     */
    private fun updateTotalText() {
        var totalCount = 0
        var totalPrice = 0.0
        selectedGoodsMap.values.forEach {
            it.selectedTickets?.forEach {
                totalCount += it.count
                totalPrice += it.count * it.price.toDouble()

            }

        }
        if (totalCount > 0 && totalPrice > 0) {
            findViewById<TextView>(R.id.txt_scenic_product_total).let {
                val s="已选 $totalCount 张, 共¥$totalPrice "
                val spanned = SpannableString(s)
                // Colors the text from "¥" to the end with the price color.
                val index=s.indexOf("¥")
                if (index >= 0) spanned.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.price_text_color, theme))
                        , index,
                        s.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                it.text = spanned
            }

        } else {
            // When the count or the price is zero, the same text is shown without the color span.
            findViewById<TextView>(R.id.txt_scenic_product_total).text = "已选 $totalCount 张,共¥$totalPrice "

        }
    }
}
