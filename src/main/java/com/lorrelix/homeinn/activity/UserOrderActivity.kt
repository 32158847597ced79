/*
 * Shows the signed-in user's orders in a pull-to-refresh list with a swipe menu and two tabs: the
 * "useful" list and the "all" list, each fetched page by page through OrderAPIService. Tab
 * changes, resume, retry, pull-refresh and load-more all set loading, disable both tabs and
 * enqueue the one shared OrderListCallback. That callback merges the returned page into orders,
 * picks a state view, writes back the page counter and re-enables the tabs. Swipe delete asks for
 * confirmation, posts the deletion and then removes the row from both the adapter and orders. A
 * banner taken from useful-tab responses is shown only on that tab.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.an.xrecyclerview.swipemenu.SwipeMenu
import com.an.xrecyclerview.view.XRecyclerView
import com.bumptech.glide.Glide
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.OrderListAdapter
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.HomeConfig
import com.lorrelix.homeinn.model.Order2
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import kotlinx.android.synthetic.main.activity_user_order.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserOrderActivity : BaseActivity() {

    /**
     * 记录时间
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    /**
     * default data type = useful
     */
    private var dataType = usefulType

    /**
     * Zero-based page index last requested for the useful tab; onLoadMore increments it before the
     * call and the callback decrements it when that page fails or comes back empty.
     */
    private var usefulPage = 0

    /**
     * Zero-based page index for the all tab, kept the same way as usefulPage.
     */
    private var allPage = 0

    /**
     * Guards against overlapping requests: it is set true before each list or delete call and
     * cleared only in their callbacks, so tab changes, swipes, refresh, load-more and resume
     * reloads are ignored while it is true.
     */
    private var loading = false
    /**
     * record current select layout position
     */
    private var selectedPosition = 0
    /**
     * remote to main page with special
     */
    private var specialBack = false

    /**
     * Banner action from the last successful first page of the useful tab; a later response
     * without rec_act leaves the previous value in place.
     */
    private var eventData: HomeConfig.RecAction? = null

    /**
     * Captured when a swipe menu item is clicked and sent by the confirm dialog's delete request,
     * as an empty string when null.
     */
    private var orderCode: String? = null
    private var hotelCode: String? = null

    /**
     * Orders accumulated across pages of the current tab; tab change, pull-refresh and resume
     * reset it to empty before requesting page 0.
     */
    private var orders = arrayOf<Order2>()

    /**
     * Reads dataType when the response arrives, so it applies the result to whichever tab is
     * current at that moment.
     */
    private inner class OrderListCallback : Callback<ApiResponse<HomeConfig>> {
        override fun onFailure(call: Call<ApiResponse<HomeConfig>>?, t: Throwable?) {
            // Local copy of the current tab's counter; it may be decremented below and is written
            // back at the end.
            var page = if (dataType == usefulType) usefulPage else allPage
            order_list?.visibility = View.GONE
            order_list?.layoutManager?.scrollToPosition(0)
            showState(STATE_CONTENT)
            // A failed first page keeps showing any orders still held on the useful tab; otherwise
            // it shows the no-response state and turns pull features off.
            if (page == 0) {
                if (dataType == usefulType && orders.isNotEmpty()) {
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
            } else {
                order_list?.visibility = View.VISIBLE
                // Rolls back so the next load-more asks for the same page again: allPage 2 fails,
                // becomes 1, and the next onLoadMore raises it to 2.
                page--
            }
            if (dataType == usefulType)
                usefulPage = page
            else
                allPage = page
            order_list?.stopLoadMore()
            order_list?.stopRefresh()
            loading = false
            content_tab_left?.isEnabled = true
            content_tab_right?.isEnabled = true
        }

        override fun onResponse(call: Call<ApiResponse<HomeConfig>>, response: Response<ApiResponse<HomeConfig>>?) {
            var page = if (dataType == usefulType) usefulPage else allPage
            val data = response?.body()
            val newOrders = data?.data?.orders
            order_list?.visibility = View.GONE
            showState(STATE_CONTENT)
            // A null response or HTTP error takes the same fallback as onFailure, except that
            // load-more is left as it was on the first page.
            if (response == null || !response.isSuccessful) {
                if (page == 0) {
                    if (dataType == usefulType && orders.isNotEmpty()) {
                        order_list?.setPullRefreshEnable(true)
                        order_list?.setRefreshTime(timeFormat.format(Date()))
                        adapter.setOrders(orders)
                        order_list?.visibility = View.VISIBLE
                    } else {
                        showState(STATE_NO_RESPONSE)
                        order_list?.setPullRefreshEnable(false)
                        adapter.setOrders(null)
                    }
                } else {
                    order_list?.visibility = View.VISIBLE
                    page--
                }
            } else {
                if (page == 0) {
                    // A non-zero result_code counts as a failed first page and falls back to held
                    // orders or the empty state.
                    if (data == null || data.result_code != 0) {
                        if (dataType == usefulType && orders.isNotEmpty()) {
                            order_list?.setPullRefreshEnable(true)
                            order_list?.setPullLoadMoreEnable((data?.data!!.orders?.size ?: 0) >= 10)
                            order_list?.setRefreshTime(timeFormat.format(Date()))
                            adapter.setOrders(orders)
                            order_list?.visibility = View.VISIBLE
                        } else {
                            showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_order_no_data), 0)
                            order_list?.setPullRefreshEnable(false)
                            order_list?.setPullLoadMoreEnable(false)
                            adapter.setOrders(null)
                        }
                    } else {
                        // Banner data is read only from useful-tab responses, so the all tab never
                        // replaces it.
                        if (dataType == usefulType) {
                            data.data?.rec_act?.let {
                                eventData = it
                            }
                        }
                        // A successful but empty first page keeps held useful-tab orders, or shows
                        // the empty state.
                        if (newOrders.isNullOrEmpty()) {
                            if (dataType == usefulType && orders.isNotEmpty()) {
                                order_list?.setPullRefreshEnable(true)
                                order_list?.setPullLoadMoreEnable((data.data!!.orders?.size ?: 0) >= 10)
                                order_list?.setRefreshTime(timeFormat.format(Date()))
                                adapter.setOrders(orders)
                                order_list?.visibility = View.VISIBLE
                            } else {
                                order_list?.visibility = View.GONE
                                showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_order_no_data), 8)
                                order_list?.setPullRefreshEnable(false)
                                order_list?.setPullLoadMoreEnable(false)
                                adapter.setOrders(null)
                            }
                        } else {
                            order_list?.setPullRefreshEnable(true)
                            // Load-more is enabled only when the page held at least 10 orders, so
                            // a shorter page is treated as the last one: 7 orders disable it and
                            // 10 enable it.
                            order_list?.setPullLoadMoreEnable((newOrders?.size ?: 0) >= 10)
                            order_list?.setRefreshTime(timeFormat.format(Date()))
                            // Appends to orders; callers that reset orders before page 0 make the
                            // list equal to this page.
                            orders += newOrders!!
                            adapter.setOrders(orders)
                            order_list?.visibility = View.VISIBLE
                        }
                    }
                } else {
                    order_list?.visibility = View.VISIBLE
                    // For a later page, a non-zero result_code rolls the counter back without
                    // touching load-more.
                    if (data?.result_code != 0) {
                        page--
                    } else {
                        if (newOrders.isNullOrEmpty()) {
                            // An empty later page ends paging: load-more is turned off and the
                            // counter returns to the last page that had data.
                            order_list?.setPullLoadMoreEnable(false)
                            page--
                        } else {
                            orders += newOrders!!
                            adapter.setOrders(orders)
                        }
                    }
                }
            }
            if (dataType == usefulType)
                usefulPage = page
            else
                allPage = page
            // Re-evaluated after every response because eventData or dataType may have changed
            // since the request.
            refreshEventLayout()
            // These cleanup steps run on every path; skipping them would leave loading true and
            // both tabs disabled, blocking all further loads.
            order_list?.stopLoadMore()
            order_list?.stopRefresh()
            loading = false
            content_tab_left?.isEnabled = true
            content_tab_right?.isEnabled = true
        }
    }

    /**
     * Hides the banner until the next response, when refreshEventLayout makes it visible again.
     */
    private class EventCloseListener(private val activity: UserOrderActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.order_event_layout?.visibility = View.GONE
        }
    }

    /**
     * Logs a click, then opens eventData in WebViewActivity; need_token is true only when
     * redirect_type equals "oauth2".
     */
    private class EventClickListener(private val activity: UserOrderActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            val eventMap = mapOf("type" to "list")
            MobclickAgent.onEvent(activity, "order_activity", eventMap)
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("web_title", activity.eventData!!.name)
            intent.putExtra("url_data", activity.eventData!!.android_url)
            intent.putExtra("need_token", !activity.eventData!!.redirect_type.isNullOrEmpty() && activity.eventData!!.redirect_type == "oauth2")
            activity.startActivity(intent)
        }
    }

    /**
     * Hides the banner unless the useful tab is active and eventData has a non-empty android_url;
     * otherwise it shows the banner, loads its image and attaches the click and close listeners.
     */
    private fun refreshEventLayout() {
        val event = eventData
        if (dataType != usefulType || event == null || event.android_url.isNullOrEmpty()) {
            order_event_layout?.visibility = View.GONE
            return
        }
        order_event_layout?.visibility = View.VISIBLE
        order_event_image?.setCornerRadii(0f, 0f, 0f, 0f)
        // Glide is not started once the activity is finishing.
        if (!isFinishing && order_event_image != null) Glide.with(this).load(event.image).into(order_event_image)
        order_event_layout?.setOnClickListener(EventClickListener(this))
        order_event_close_btn?.setOnClickListener(EventCloseListener(this))
    }

    /**
     * adapter
     */
    private lateinit var adapter: OrderListAdapter

    private lateinit var orderApi: OrderAPIService

    private lateinit var toast: ToastDialog

    private lateinit var confirm: HomeInnAlertDialog

    private val orderCallback = OrderListCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        specialBack = intent.getBooleanExtra("special_back", false)
        setContentView(R.layout.activity_user_order)
        // The banner height is a quarter-ish of the screen width: 1080 px wide gives 1080 / 4.2 =
        // 257.14, truncated to 257 px.
        val metric = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metric)
        val width = metric.widthPixels
        val height = width / 4.2
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height.toInt())
        order_event_layout.layoutParams = lp
        orderApi = ServiceFactory.getOrderService()
        // A row click opens OrderDetailActivity with that order's order_code.
        adapter = OrderListAdapter(this) {
            val intent = Intent(this@UserOrderActivity, OrderDetailActivity::class.java)
            intent.putExtra("order_code", it.order_code)
            startActivity(intent)
        }
        // Despite its name, this listener starts HotelRoomActivity with the order's hotel_code and
        // hotel_name.
        adapter.setDeleteListener(object : OrderListAdapter.DeleteListener {
            override fun onDelete(order: Order2) {
                MobclickAgent.onEvent(this@UserOrderActivity, "order_list_again")
                val bookIntent = Intent(this@UserOrderActivity, HotelRoomActivity::class.java)
                bookIntent.putExtra("hotel_code", order.hotel_code)
                bookIntent.putExtra("hotel_name", order.hotel_name)
                startActivity(bookIntent)
            }
        })
        // Opens the order's left_url in a web view, asking for a token when its redirect_type is
        // "oauth2".
        adapter.setSelectListener(object : OrderListAdapter.SelectListener {
            override fun onSelect(order: Order2) {
                MobclickAgent.onEvent(this@UserOrderActivity, "order_list_leave")
                val intent = Intent(this@UserOrderActivity, WebViewActivity::class.java)
                intent.putExtra("need_token", order.left_url!!.redirect_type == "oauth2")
                intent.putExtra("web_title", getString(R.string.label_order_left))
                intent.putExtra("url_data", order.left_url!!.android_url)
                startActivity(intent)
            }
        })
        // Opens OrderPayActivity for the order, with from_list set to true.
        adapter.setPayListener(object : OrderListAdapter.PayListener {
            override fun onPay(order: Order2) {
                MobclickAgent.onEvent(this@UserOrderActivity, "order_list_pay")
                val intent = Intent(this@UserOrderActivity, OrderPayActivity::class.java)
                intent.putExtra("order_code", order.order_code)
                intent.putExtra("from_list", true)
                startActivity(intent)
            }
        })
        toast = ToastDialog(this)
        // The second button sends the delete request for the order captured by the last swipe menu
        // click.
        confirm = HomeInnAlertDialog(this).cancelable(true)
                .cancelOutside(true).setContent(R.string.warning_del_order)
                .setFirstButton(R.string.label_cancel, null)
                .setSecondButton(R.string.label_del, View.OnClickListener {
                    showState(STATE_LOADING)
                    loading = true
                    // Sets loading so no list reload or other swipe starts while the delete is
                    // pending.
                    orderApi.postDelOrder(orderCode ?: "", hotelCode ?: "", PreferenceManager.getAuthToken(), "android").enqueue(object : Callback<ApiResponse<Any>> {
                        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
                            showState(STATE_CONTENT)
                            loading = false
                            toast.showMessageRes(R.string.label_api_no_response)
                        }

                        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
                            showState(STATE_CONTENT)
                            loading = false
                            if (response == null || !response.isSuccessful) {
                                toast.showMessageRes(R.string.label_api_no_response)
                            } else {
                                val resultData = response.body()
                                // On a non-zero result_code, shows the server's result text, or a
                                // fixed failure message when that text is empty.
                                if (resultData == null || resultData.result_code != 0) {
                                    if (resultData?.result.isNullOrEmpty()) {
                                        toast.showMessageRes(R.string.warning_order_del_failed)
                                    } else {
                                        toast.showMessage(resultData!!.result)
                                    }
                                } else {
                                    // Reads the row before removing it, then drops that same
                                    // object from orders by identity (!==), so a distinct but
                                    // equal order would stay.
                                    val removed = adapter.getOrder(selectedPosition)
                                    adapter.removeOrder(selectedPosition)
                                    orders = orders.filter { it !== removed }.toTypedArray()
                                    if (!resultData.result.isNullOrEmpty()) {
                                        toast.showMessage(resultData.result)
                                    }
                                }
                            }
                        }
                    })
                })
        // Reloads page 0 of the chosen tab, clearing the adapter first; the change is ignored
        // while a request runs.
        detail_type_tab.setOnCheckedChangeListener { _, checkedId ->
            if (!loading) {
                loading = true
                content_tab_left.isEnabled = false
                content_tab_right.isEnabled = false
                showState(STATE_LOADING)
                order_list.visibility = View.GONE
                adapter.setOrders(null)
                order_list?.layoutManager?.scrollToPosition(0)
                // The left tab is the useful list with swipe delete off; the right tab is the all
                // list with swipe delete on.
                if (checkedId == R.id.content_tab_left) {
                    MobclickAgent.onEvent(this@UserOrderActivity, "order_now")
                    order_list?.setSwipeEnable(false)
                    order_list?.setPullLoadMoreEnable(false)
                    dataType = usefulType
                    usefulPage = 0
                    orders = arrayOf()
                    orderApi.getOrders(PreferenceManager.getAuthToken(), dataType, usefulPage).enqueue(orderCallback)
                } else {
                    MobclickAgent.onEvent(this@UserOrderActivity, "order_his")
                    order_list?.setSwipeEnable(true)
                    order_list?.setPullLoadMoreEnable(true)
                    dataType = allType
                    allPage = 0
                    orders = arrayOf()
                    orderApi.getOrders(PreferenceManager.getAuthToken(), dataType, allPage).enqueue(orderCallback)
                }
                invalidateOptionsMenu()
            }
        }
        // Pull features start off; the first response turns them on as its data allows.
        order_list?.setPullLoadMoreEnable(false)
        order_list?.setPullRefreshEnable(false)
        order_list?.setSwipeEnable(false)
        order_list.layoutManager = LinearLayoutManager(this)
        order_list?.adapter = adapter
        // Gives each row one swipe menu item whose click is handled by the listener below.
        order_list?.setMenuCreator{
            val menu = SwipeMenu(applicationContext)
            menu.initBackground()
            menu.setWidth(dipToPx(this))
            menu.initTitle()
            it.addMenu(menu)
        }
        // Ignored while loading; records the position and order codes before showing the confirm
        // dialog.
        order_list?.setOnSwipedMenuItemClickListener { position, _ ->
            if (!loading) {
                selectedPosition = position
                val order = adapter.getOrder(position)
                if (order != null) {
                    orderCode = order.order_code
                    hotelCode = order.hotel_code
                }
                confirm.show()
            }
        }
        order_list?.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            // Increments the current tab's counter before the request; the callback rolls it back
            // if that page fails or is empty.
            override fun onLoadMore() {
                if (!loading) {
                    val page: Int
                    if (dataType == usefulType) {
                        usefulPage++
                        page = usefulPage
                    } else {
                        allPage++
                        page = allPage
                    }
                    loading = true
                    content_tab_left.isEnabled = false
                    content_tab_right.isEnabled = false
                    orderApi.getOrders(PreferenceManager.getAuthToken(), dataType, page).enqueue(orderCallback)
                }
            }

            // Resets the current tab's counter and orders and refetches page 0.
            override fun onRefresh() {
                if (!loading) {
                    if (dataType == allType) {
                        allPage = 0
                        orders = arrayOf()
                        loading = true
                        content_tab_left.isEnabled = false
                        content_tab_right.isEnabled = false
                        orderApi.getOrders(PreferenceManager.getAuthToken(), dataType, allPage).enqueue(orderCallback)
                    } else if (dataType == usefulType) {
                        usefulPage = 0
                        orders = arrayOf()
                        loading = true
                        content_tab_left.isEnabled = false
                        content_tab_right.isEnabled = false
                        orderApi.getOrders(PreferenceManager.getAuthToken(), dataType, usefulPage).enqueue(orderCallback)
                    }
                }
            }

        })
    }

    /**
     * Refetches page 0 of the current tab but, unlike refresh, keeps orders, so a failed retry on
     * the useful tab can still fall back to the held orders.
     */
    override fun onRetry() {
        order_list.visibility = View.GONE
        loading = true
        content_tab_left.isEnabled = false
        content_tab_right.isEnabled = false
        showState(STATE_LOADING)
        if (dataType == allType) {
            allPage = 0
            orderApi.getOrders(PreferenceManager.getAuthToken(), dataType, allPage).enqueue(orderCallback)
        } else if (dataType == usefulType) {
            usefulPage = 0
            orderApi.getOrders(PreferenceManager.getAuthToken(), dataType, usefulPage).enqueue(orderCallback)
        }
    }


    /**
     * With special_back, checking the left tab fires the tab listener, which loads the useful list
     * unless a request is running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        specialBack = intent.getBooleanExtra("special_back", false)
        if (specialBack) {
            dataType = usefulType
            content_tab_left?.isChecked = true
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Reloads page 0 of the current tab on each resume, including the first one after onCreate,
     * unless a request is already running.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        /**
         * reload data when no request is running
         */
        if (!loading) {
            showState(STATE_LOADING)
            order_list?.visibility = View.GONE
            loading = true
            content_tab_left?.isEnabled = false
            content_tab_right?.isEnabled = false
            order_list?.layoutManager?.scrollToPosition(0)
            adapter.setOrders(null)
            if (dataType == allType) {
                allPage = 0
                orders = arrayOf()
                orderApi.getOrders(PreferenceManager.getAuthToken(), dataType, allPage).enqueue(orderCallback)
            } else if (dataType == usefulType) {
                usefulPage = 0
                orders = arrayOf()
                orderApi.getOrders(PreferenceManager.getAuthToken(), dataType, usefulPage).enqueue(orderCallback)
            }
        }
    }

    /**
     * With specialBack, returns to MainActivity on its user tab, clearing activities above it,
     * before finishing.
     */
    override fun onBackPressed() {
        if (specialBack) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("frag_type", R.id.main_tab_user)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        finish()
    }

    /**
     * The type strings sent to getOrders, also compared against dataType to tell the two tabs
     * apart.
     */
    companion object {
        private var usefulType = "useful"
        private var allType = "all"
    }
}
