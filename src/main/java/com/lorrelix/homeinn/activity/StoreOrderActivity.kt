/*
 * Shows a store order list with two tabs, one per list type, and fetches each list page by page
 * from the order API using the saved auth token. Every request path (tab change, pull refresh,
 * load more, retry and resume) sets the loading flag, adjusts the page counter of the current type
 * and enqueues one of two callbacks. Both callbacks feed the same handlers. The handlers merge the
 * returned page into the shared orders array, update the list and pull controls, and step the page
 * counter back when nothing new arrived. They then clear the loading flag and re-enable the tabs.
 * The handlers read currentType when the response arrives, not when the request was sent.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.an.xrecyclerview.view.XRecyclerView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.OrderAdapter2
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Order4
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_store_order.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Page counters start at zero; page 0 is treated as a fresh load and any higher page as an append.
 */
class StoreOrderActivity : BaseActivity() {
    private lateinit var orderApi: OrderAPIService
    private lateinit var toast: ToastDialog
    private lateinit var adapter: OrderAdapter2
    /**
     * Page last requested for the youxun list, kept apart from scorePage so each type tracks its
     * own paging.
     */
    private var youxunPage = 0
    private var scorePage = 0
    /**
     * Orders shown so far for the current type; tab changes, refresh and resume clear it before
     * asking for page 0, and later pages are appended to it.
     */
    private var orders: Array<Order4> = arrayOf()
    /**
     * Formats the time shown as the list's last refresh time, for example 14:05:09.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    /**
     * True while a request is outstanding; tab check changes are ignored and onResume skips
     * reloading while it is set, and both handlers reset it.
     */
    private var loading = false
    /**
     * Starts on the youxun list and is changed only by tab check events.
     */
    private var currentType: String = youxunType

    /**
     * Reloads page 0 of the current type, hiding the list behind the loading state until a
     * callback runs.
     */
    override fun onRetry() {
        order_list.visibility = View.GONE
        loading = true
        showState(STATE_LOADING)
        if (currentType == scoreType) {
            scorePage = 0
            orderApi.getScoreList(PreferenceManager.getAuthToken(), scorePage).enqueue(scoreCallback)
        } else if (currentType == youxunType) {
            youxunPage = 0
            orderApi.getYouxunList(PreferenceManager.getAuthToken(), youxunPage).enqueue(youxunCallback)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_order)
        orderApi = ServiceFactory.getOrderService()
        toast = ToastDialog(this)
        // Item clicks open the order detail in WebViewActivity with the item's Android URL and the
        // detail title.
        adapter = OrderAdapter2(this, { orderBrief ->
            MobclickAgent.onEvent(this, "store_order_click")
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url_data", orderBrief.url.android_url)
            intent.putExtra("web_title", resources.getString(R.string.title_store_order_detail))
            // Only an "oauth2" redirect type adds need_token; a null or empty type adds nothing.
            if (!orderBrief.url.redirect_type.isNullOrEmpty()) {
                if (orderBrief.url.redirect_type == "oauth2") {
                    intent.putExtra("need_token", true)
                }
            }
            startActivity(intent)
        })
        // A check change while loading is dropped without a request; otherwise the list is
        // cleared, scrolled to the top and page 0 of the chosen type is requested.
        detail_type_tab.setOnCheckedChangeListener { radioGroup, i ->
            if (loading) {
                //ignore this check change event
            } else {
                // The tabs stay disabled until handleRequestFailure or handleListResponse
                // re-enables them.
                loading = true
                content_tab_left.isEnabled = false
                content_tab_right.isEnabled = false
                showState(STATE_LOADING)
                order_list.visibility = View.GONE
                adapter.setOrders(null)
                order_list?.layoutManager?.scrollToPosition(0)
                // The left tab selects the youxun list with load-more off; any other id selects
                // the score list with load-more on.
                if (i == com.bthhotels.rulv.R.id.content_tab_left) {
                    MobclickAgent.onEvent(this, "store_order_common")
                    order_list?.setPullLoadMoreEnable(false)
                    currentType = youxunType
                    youxunPage = 0
                    orders = arrayOf()
                    orderApi.getYouxunList(PreferenceManager.getAuthToken(), youxunPage).enqueue(youxunCallback)
                } else {
                    MobclickAgent.onEvent(this, "store_order_score")
                    order_list?.setPullLoadMoreEnable(true)
                    currentType = scoreType
                    scorePage = 0
                    orders = arrayOf()
                    orderApi.getScoreList(PreferenceManager.getAuthToken(), scorePage).enqueue(scoreCallback)
                }
                StringBuilder("data type check = ").append(currentType).append(" check id = ").append(i)
                // Asks the activity to rebuild its options menu after the type change.
                invalidateOptionsMenu()
            }

        }
        // Pull refresh, load more and swipe start off; the handlers turn refresh and load-more on
        // once a page has shown data.
        order_list?.setPullLoadMoreEnable(false)
        order_list?.setPullRefreshEnable(false)
        order_list?.setSwipeEnable(false)
        order_list.setLayoutManager(LinearLayoutManager(this))
        order_list?.adapter = adapter
        // Both pull actions block tab changes until a callback finishes.
        order_list?.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            // Refresh restarts the current type at page 0 and clears orders, so the new first page
            // replaces the old list.
            override fun onRefresh() {
                loading = true
                content_tab_left?.isEnabled = false
                content_tab_right?.isEnabled = false
                if (currentType == scoreType) {
                    scorePage = 0
                    orders = arrayOf()
                    orderApi.getScoreList(PreferenceManager.getAuthToken(), scorePage).enqueue(scoreCallback)
                } else if (currentType == youxunType) {
                    youxunPage = 0
                    orders = arrayOf()
                    orderApi.getYouxunList(PreferenceManager.getAuthToken(), youxunPage).enqueue(youxunCallback)
                }
            }

            // Load more asks for the next page of the current type; if that page fails or comes
            // back empty, the handlers step the counter back.
            override fun onLoadMore() {
                loading = true
                content_tab_left?.isEnabled = false
                content_tab_right?.isEnabled = false
                if (currentType == youxunType) {
                    youxunPage++
                    orderApi.getYouxunList(PreferenceManager.getAuthToken(), youxunPage).enqueue(youxunCallback)
                } else {
                    scorePage++
                    orderApi.getScoreList(PreferenceManager.getAuthToken(), scorePage).enqueue(scoreCallback)
                }
            }

        })
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Whenever the activity resumes with no request pending, including right after onCreate, the
     * current type is reloaded from page 0, so returning from the detail page refreshes the list.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        if (!loading) {
            // restore data
            showState(STATE_LOADING)
            order_list?.visibility = View.GONE
            loading = true
            content_tab_left?.isEnabled = false
            content_tab_right?.isEnabled = false
            order_list?.layoutManager?.scrollToPosition(0)
            adapter.setOrders(null)
            if (currentType == scoreType) {
                scorePage = 0
                orders = arrayOf()
                orderApi.getScoreList(PreferenceManager.getAuthToken(), scorePage).enqueue(scoreCallback)
            } else if (currentType == youxunType) {
                youxunPage = 0
                orders = arrayOf()
                orderApi.getYouxunList(PreferenceManager.getAuthToken(), youxunPage).enqueue(youxunCallback)
            }
        }

    }

    /**
     * Type keys compared against currentType to pick which page counter and API call to use.
     */
    companion object {
        private var youxunType = "youxuan"
        private var scoreType = "score"
    }

    /**
     * Youxun list callback; both outcomes go to the shared handlers.
     */
    private val youxunCallback = object : Callback<ApiResponse<Array<Order4>>> {
        override fun onFailure(call: Call<ApiResponse<Array<Order4>>>?, t: Throwable?) {
            handleRequestFailure()
        }

        override fun onResponse(call: Call<ApiResponse<Array<Order4>>>?, response: Response<ApiResponse<Array<Order4>>>?) {
            handleListResponse(response)
        }
    }

    /**
     * Score list callback with the same routing as youxunCallback, so the handlers tell the types
     * apart only by currentType.
     */
    private val scoreCallback = object : Callback<ApiResponse<Array<Order4>>> {
        override fun onFailure(call: Call<ApiResponse<Array<Order4>>>?, t: Throwable?) {
            handleRequestFailure()
        }

        override fun onResponse(call: Call<ApiResponse<Array<Order4>>>?, response: Response<ApiResponse<Array<Order4>>>?) {
            handleListResponse(response)
        }
    }

    /**
     * Called when a list request fails outright; keeps what is already shown where possible and
     * rolls back a failed later page.
     */
    private fun handleRequestFailure() {
        // page of the current list type; stepped back when the requested page failed
        var test: Int
        if (currentType == youxunType) {
            test = youxunPage
        } else {
            test = scorePage
        }
        order_list?.visibility = View.GONE
        order_list?.layoutManager?.scrollToPosition(0)
        showState(STATE_CONTENT)
        // If page 0 failed, any held orders stay visible with both pull actions on; with none
        // held, the no-response state is shown and both pull actions are off.
        if (test == 0) {
            if (orders.isNotEmpty()) {
                order_list?.setPullRefreshEnable(true)
                order_list?.setPullLoadMoreEnable(true)
                order_list?.setRefreshTime(timeFormat.format(Date()))
                adapter.setOrders(orders)
                order_list?.visibility = View.VISIBLE
            } else {
                showState(STATE_NO_RESPONSE)
                order_list?.setPullRefreshEnable(false)
                order_list?.setPullLoadMoreEnable(false)
                adapter.setOrders(null)
            }
        } else if (test > 0) {
            order_list?.visibility = View.VISIBLE
            toast.showMessageRes(R.string.label_api_no_response)
            // Steps the page back, so a failed page 3 leaves the counter at 2 and the next load
            // more asks for page 3 again.
            test--
        } else {
            showState(STATE_NO_RESPONSE)
        }
        // Writes the possibly stepped-back page to the counter of whichever type is current now.
        if (currentType == youxunType) {
            youxunPage = test
        } else {
            scorePage = test
        }
        // Whatever branch ran, this ends any pull animation and unlocks the tabs.
        order_list?.stopLoadMore()
        order_list?.stopRefresh()
        loading = false
        content_tab_left.isEnabled = true
        content_tab_right.isEnabled = true
    }

    /**
     * Handles an HTTP response for either list; a page-0 response rebuilds the list and a later
     * page appends to it.
     */
    private fun handleListResponse(response: Response<ApiResponse<Array<Order4>>>?) {
        // page of the current list type; stepped back when the requested page brought nothing
        var test: Int
        if (currentType == youxunType) {
            test = youxunPage
        } else {
            test = scorePage
        }
        order_list?.visibility = View.GONE
        showState(STATE_CONTENT)
        // Success here means an HTTP 2xx status; the API's own result_code is checked separately
        // inside.
        if (response != null && response.isSuccessful) {
            if (test == 0) {
                // For page 0 with result_code 0, an empty data array keeps any orders already
                // held, or shows the custom empty state when none are held.
                if (response.body()!!.result_code == 0) {
                    // success
                    if (response.body()?.data!!.isEmpty()) {
                        // no data
                        if (orders.isNotEmpty()) {
                            order_list?.setPullRefreshEnable(true)
                            order_list?.setPullLoadMoreEnable(response.body()?.data!!.size >= 10)
                            order_list?.setRefreshTime(timeFormat.format(Date()))
                            adapter.setOrders(orders)
                            order_list?.visibility = View.VISIBLE
                        } else {
                            order_list?.visibility = View.GONE
                            showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_store_no_data), 8)
                            order_list?.setPullRefreshEnable(false)
                            order_list?.setPullLoadMoreEnable(false)
                            adapter.setOrders(null)
                        }
                    } else {
                        order_list?.setPullRefreshEnable(true)
                        // Load more is offered only when the page had at least 10 items: 10 items
                        // enable it and 7 items do not.
                        order_list?.setPullLoadMoreEnable(response.body()?.data!!.size >= 10)
                        order_list?.setRefreshTime(timeFormat.format(Date()))
                        // Appends the page to orders rather than replacing it, then hands the
                        // whole array to the adapter.
                        orders += response.body()?.data!!
                        adapter.setOrders(orders)
                        order_list?.visibility = View.VISIBLE
                    }
                } else {
                    // A non-zero result_code on page 0 falls back to held orders, or to the custom
                    // empty state when none are held.
                    if (orders.isNotEmpty()) {
                        order_list?.setPullRefreshEnable(true)
                        order_list?.setPullLoadMoreEnable((response.body()?.data?.size ?: 0) >= 10)
                        order_list?.setRefreshTime(timeFormat.format(Date()))
                        adapter.setOrders(orders)
                        order_list?.visibility = View.VISIBLE
                    } else {
                        showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_store_no_data), 0)
                        order_list?.setPullRefreshEnable(false)
                        order_list?.setPullLoadMoreEnable(false)
                        adapter.setOrders(null)
                    }

                }
            } else if (test > 0) {
                order_list.visibility = View.VISIBLE
                // For a later page, a non-empty result is appended and shown; an empty one steps
                // the page back and turns load-more off, so the list stops offering more.
                if (response.body()?.result_code == 0) {
                    if (response.body()?.data != null && response.body()!!.data!!.isNotEmpty()) {
                        orders += response.body()?.data!!
                        StringBuilder("add temp size = ").append(orders.size.toString())
                        adapter.setOrders(orders)
                    } else {
                        test--
                        order_list?.setPullLoadMoreEnable(false)
                    }
                } else {
                    // A non-zero result_code also steps the page back and shows the server's
                    // result text as a toast.
                    test--
                    toast.showMessage(response.body()?.result)
                }
            } else {
                showState(STATE_NO_RESPONSE)
            }
        } else {
            // On a non-2xx or missing response, page 0 keeps held orders or shows the no-response
            // state, and a later page only steps back, so a failed page 2 leaves the counter at 1.
            if (test == 0) {
                if (orders.isNotEmpty()) {
                    order_list.setPullRefreshEnable(true)
                    order_list.setRefreshTime(timeFormat.format(Date()))
                    adapter.setOrders(orders)
                    order_list?.visibility = View.VISIBLE
                } else {
                    showState(STATE_NO_RESPONSE)
                    order_list?.setPullRefreshEnable(false)
                    adapter.setOrders(null)
                }

            } else if (test > 0) {
                order_list.visibility = View.VISIBLE
                test--
            } else {
                showState(STATE_NO_RESPONSE)
            }
        }
        // Stores the page, so the next load more increments the stepped-back value.
        if (currentType == youxunType) {
            youxunPage = test
        } else {
            scorePage = test
        }
        order_list?.stopLoadMore()
        order_list?.stopRefresh()
        loading = false
        content_tab_left?.isEnabled = true
        content_tab_right?.isEnabled = true
    }
}
