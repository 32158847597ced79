/*
 * Shows the signed-in user's gift card orders as a paged, pull-to-refresh list, fetched one page
 * at a time by index with the stored auth token. A resume, a pull-to-refresh or a retry starts
 * again from page 0 with an emptied order array. Load-more asks for the next index. Every request
 * goes through one shared callback, and it acts only if the call is still `activeCall`. The
 * callback appends each page's items to `orders`, hands the whole array to the adapter, and steps
 * `page` back when a page fails or comes back empty.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.GiftOrderAdapter
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Order
import com.lorrelix.homeinn.model.OrderList
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftCardOrderListActivity : BaseActivity() {

    private lateinit var recyclerView: XRecyclerView
    private lateinit var adapter: GiftOrderAdapter

    private var page = 0
    /**
     * Formats the current time of day for the list's refresh-time label in both callback paths.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    /**
     * Grows page by page. `+=` builds a new array each time, and the full array is passed to the
     * adapter on every update.
     */
    private var orders = emptyArray<Order>()

    private lateinit var loadingHelper: ToastDialog
    private lateinit var orderApi: OrderAPIService
    /**
     * One instance handles every request, so it tells calls apart only through `activeCall`.
     */
    private val callback = OrderListCallback()
    /**
     * Holds the call enqueued most recently. A reply to any earlier call is ignored, for example a
     * load-more reply that arrives after a refresh has started.
     */
    private var activeCall: Call<ApiResponse<OrderList>>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_giftcard_order_list)
        loadingHelper = ToastDialog(this)
        orderApi = ServiceFactory.getOrderService()
        recyclerView = findViewById(R.id.order_list)
        recyclerView.setPullLoadMoreEnable(true)
        recyclerView.setPullRefreshEnable(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setSwipeEnable(false)

        // A tapped order opens its detail screen, with the order's `order_no` as the "order_no"
        // extra.
        adapter = GiftOrderAdapter(this) {
            startActivity(Intent(this,GiftCardOrderDetailActivity::class.java).putExtra("order_no",it.order_no))
        }

        recyclerView.adapter = adapter
        recyclerView.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            override fun onRefresh() {
                // The index and the array are cleared before the request, so the page-0 reply
                // replaces the list instead of adding to it.
                page = 0
                orders = emptyArray()
                activeCall = orderApi.getGiftCardOrderList(PreferenceManager.getAuthToken(), page).also { it.enqueue(callback) }
            }

            override fun onLoadMore() {
                // The index moves ahead before the reply arrives. The callback moves it back if
                // that page brings nothing.
                page++
                activeCall = orderApi.getGiftCardOrderList(PreferenceManager.getAuthToken(), page).also { it.enqueue(callback) }
            }
        })
    }

    /**
     * Requests whatever `page` currently holds. The list stays hidden under the loading state
     * until a callback branch makes it visible again.
     */
    override fun onRetry() {
        showState(STATE_LOADING)
        findViewById<XRecyclerView>(R.id.order_list).visibility = View.GONE
        orders = emptyArray()
        activeCall = orderApi.getGiftCardOrderList(PreferenceManager.getAuthToken(), page).also { it.enqueue(callback) }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Resets the index so that every return to this screen reloads from the first page.
        page = 0
        onRetry()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    // Handles the results of both refreshes (page 0) and load-more requests.
    private inner class OrderListCallback : Callback<ApiResponse<OrderList>> {

        override fun onFailure(call: Call<ApiResponse<OrderList>>?, t: Throwable?) {
            // Drops the result of a superseded call, so an old reply cannot change the list or
            // `page`.
            if (call != activeCall) return
            // The list is hidden first and shown again only in the branches that reach a content
            // state.
            findViewById<XRecyclerView>(R.id.order_list).visibility = View.GONE
            recyclerView.setPullLoadMoreEnable(false)
            recyclerView.setRefreshTime(dateFormat.format(Date()))
            findViewById<XRecyclerView>(R.id.order_list)?.stopRefresh()
            findViewById<XRecyclerView>(R.id.order_list)?.stopLoadMore()
            // A failed first page shows any orders still held. With none held it shows the
            // no-response state and clears the adapter.
            if (page == 0) {
                findViewById<XRecyclerView>(R.id.order_list)?.layoutManager?.scrollToPosition(0)
                if (orders.isNotEmpty()) {
                    findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(true)
                    adapter.setOrders(orders)
                    showState(STATE_CONTENT)
                    findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                } else {
                    showState(STATE_NO_RESPONSE)
                    findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
                    adapter.setOrders(null)
                }
            } else {
                findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                showState(STATE_CONTENT)
                // the requested page was not loaded, so step back to the previous one
                page--
                findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(true)
            }
        }

        override fun onResponse(call: Call<ApiResponse<OrderList>>?, response: Response<ApiResponse<OrderList>>?) {
            // Same staleness check as in onFailure.
            if (call != activeCall) return
            findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.GONE
            recyclerView.setRefreshTime(dateFormat.format(Date()))
            findViewById<XRecyclerView>(R.id.order_list)?.stopRefresh()
            findViewById<XRecyclerView>(R.id.order_list)?.stopLoadMore()
            // The reply counts as successful only if it is non-null and has an HTTP success
            // status. Everything else goes to the branch at the end.
            if (response != null && response.isSuccessful) {
                if (page == 0) {
                    findViewById<XRecyclerView>(R.id.order_list)?.layoutManager?.scrollToPosition(0)
                    // Content is shown only when all three hold: result_code 0, data present, and
                    // a non-empty list.
                    if (response.body()!!.result_code==0&&response.body()?.data != null && response.body()!!.data!!.list.isNotEmpty()) {
                        // Load-more stays on only for a full page. For example, 7 items turn it
                        // off, while 10 or more keep it on.
                        findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(response.body()!!.data!!.list.size >= 10)
                        // `orders` was emptied before the page-0 request, so in practice this
                        // append sets the list to exactly this page.
                        orders += response.body()!!.data!!.list
                        adapter.setOrders(orders)
                        showState(STATE_CONTENT)
                        findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                    } else {
                        if (orders.isNotEmpty()) {
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(response.body()?.data!!.list.size >= 10)
                            adapter.setOrders(orders)
                            showState(STATE_CONTENT)
                            findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                        } else if (response.body()!!.result_code == 0) {
                            findViewById<XRecyclerView>(R.id.order_list)?.visibility=View.GONE
                            showState(STATE_EMPTY_CUSTOM,R.drawable.no_data_icon,getString(R.string.label_no_gift_card),View.GONE)
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
                            adapter.setOrders(null)
                        } else {
                            // A non-zero result code shows the server's own `result` text as the
                            // empty-state message.
                            showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()!!.result, View.VISIBLE)
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
                            adapter.setOrders(null)
                        }
                    }
                } else {
                    // For pages after the first, the items already loaded stay on screen whatever
                    // this reply contains.
                    showState(STATE_CONTENT)
                    findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                    if (response.body() != null && response.body()!!.result_code == 0) {
                        // An empty later page means there is nothing more to load. The index steps
                        // back and load-more is switched off.
                        if (response.body()?.data != null && response.body()?.data!!.list.isNotEmpty()) {
                            orders += response.body()?.data!!.list
                            adapter.setOrders(orders)
                        } else {
                            page--
                            findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(false)
                        }
                    } else {
                        // A non-zero code, or a missing body, leaves load-more as it was, so the
                        // same page can be asked for again.
                        page--
                    }
                }
            } else {
                // Reached with a null response or a non-success HTTP status. Orders already loaded
                // are kept, and the index is undone for later pages.
                if (page == 0) {
                    if (orders.isNotEmpty()) {
                        findViewById<XRecyclerView>(R.id.order_list)?.setPullLoadMoreEnable(response!!.body()?.data!!.list.size >= 10)
                        adapter.setOrders(orders)
                        showState(STATE_CONTENT)
                        findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                    } else {
                        showState(STATE_NO_RESPONSE)
                        adapter.setOrders(null)
                    }
                } else {
                    // A failed later page keeps the loaded list visible, and the index steps back
                    // so that the next load-more asks for the same page again.
                    showState(STATE_CONTENT)
                    findViewById<XRecyclerView>(R.id.order_list)?.visibility = View.VISIBLE
                    page--
                }
            }
        }
    }
}
