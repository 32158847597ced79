/*
 * Shows orders fetched with the stored auth token in a pull-to-refresh list with two tabs: one
 * requests the "useful" type, the other the "all" type, and each type keeps its own page counter.
 * Every list request goes through getOrders and ends in the shared callback, which merges the
 * returned orders into the orders array, hands them to the adapter, sets the pull and load-more
 * switches, and writes the adjusted page counter back. The loading flag is set before each request
 * and cleared in the callback. While it is set, the tabs are disabled and the refresh, load-more,
 * tab and delete handlers ignore input. A banner taken from the first useful-type page sits above
 * the list, and on the all tab a swiped row can be deleted after a confirmation dialog.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout
import com.an.xrecyclerview.swipemenu.SwipeMenu
import com.an.xrecyclerview.swipemenu.SwipeMenuBuilder
import com.an.xrecyclerview.swipemenu.SwipeMenuCreator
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RailwayTicketOrderListActivity : BaseActivity() {

    /**
     * Zero-based page counters, one per type; 0 means the first page, and load-more raises the
     * counter before sending its request.
     */
    private var usefulPage = 0
    private var allPage = 0
    private lateinit var adapter: OrderListAdapter
    /**
     * Set before each list or delete request and cleared when it ends; the handlers check it so
     * that only one request runs at a time.
     */
    private var loading = false
    /**
     * Adapter index of the row whose swipe menu was tapped; the delete callback removes this index
     * from both the orders array and the adapter.
     */
    private var deletePosition = 0
    private var specialBack = false
    /**
     * Banner data from the first useful-type page; it stays set until a later response replaces
     * it.
     */
    private var eventItem: HomeConfig.RecAction? = null
    /**
     * Captured when the swipe menu is tapped, then sent by the confirm dialog's delete button,
     * with an empty string sent if either is null.
     */
    private var deleteOrderCode: String? = null
    private var deleteHotelCode: String? = null
    private lateinit var orderApi: OrderAPIService
    private lateinit var toast: ToastDialog
    private lateinit var confirm: HomeInnAlertDialog
    private var currentType = usefulType
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
    /**
     * Every order loaded so far for the current type, in list order. It is emptied before most
     * first-page requests so that appended pages match the adapter's rows.
     */
    private var orders = arrayOf<Order2>()

    /**
     * Shared by every getOrders request. It tells a first-page result from a load-more result by
     * the page counter of the current type, then stores the counter back after any decrement.
     */
    private val callback: Callback<ApiResponse<HomeConfig>> = object : Callback<ApiResponse<HomeConfig>> {
        override fun onResponse(call: Call<ApiResponse<HomeConfig>>, response: Response<ApiResponse<HomeConfig>>?) {
            var page = if (currentType == usefulType) usefulPage else allPage
            // Starts from a hidden list and the content state; each branch below decides whether
            // the list becomes visible again.
            order_list?.visibility = View.GONE
            showState(BaseActivity.STATE_CONTENT)
            if (response != null && response.isSuccessful) {
                // Page 0 is a fresh load: it either fills the list or, when nothing usable came
                // back, shows the empty state.
                if (page == 0) {
                    if (response.body() != null && response.body()!!.result_code == 0) {
                        //活动
                        if (currentType == usefulType) {
                            // Only the useful type carries the banner, and an absent rec_act
                            // leaves the earlier eventItem in place.
                            val data = response.body()!!.data
                            if (data != null && data.rec_act != null) {
                                eventItem = data.rec_act
                            }
                        }
                        val data = response.body()!!.data
                        val newOrders = data?.orders
                        if (newOrders == null || newOrders.isEmpty()) {
                            // On the useful tab, orders already held stay on screen rather than
                            // giving way to the empty state when the new first page is empty.
                            if (currentType == usefulType && orders.isNotEmpty()) {
                                order_list?.setPullRefreshEnable(true)
                                order_list?.setPullLoadMoreEnable((response.body()?.data!!.orders?.size ?: 0) >= 10)
                                order_list?.setRefreshTime(timeFormat.format(Date()))
                                adapter.setOrders(orders)
                                order_list?.visibility = View.VISIBLE
                            } else {
                                order_list?.visibility = View.GONE
                                // The last argument passed here is View.GONE, while the
                                // result_code failure branch below passes View.VISIBLE to the same
                                // state call.
                                showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_order_no_data), View.GONE)
                                order_list?.setPullRefreshEnable(false)
                                order_list?.setPullLoadMoreEnable(false)
                                adapter.setOrders(null)
                            }
                        } else {
                            order_list?.setPullRefreshEnable(true)
                            // Load-more is offered only when the batch holds 10 or more orders, so
                            // a batch of 7 turns it off.
                            order_list?.setPullLoadMoreEnable(newOrders.size >= 10)
                            order_list?.setRefreshTime(timeFormat.format(Date()))
                            // Appends rather than replaces; because most first-page requests empty
                            // the array first, this usually leaves exactly the first page.
                            orders = orders.plus(newOrders)
                            adapter.setOrders(orders)
                            order_list?.visibility = View.VISIBLE
                        }
                    } else {
                        if (currentType == usefulType && orders.isNotEmpty()) {
                            order_list?.setPullRefreshEnable(true)
                            order_list?.setPullLoadMoreEnable((response.body()?.data!!.orders?.size ?: 0) >= 10)
                            order_list?.setRefreshTime(timeFormat.format(Date()))
                            adapter.setOrders(orders)
                            order_list?.visibility = View.VISIBLE
                        } else {
                            showState(BaseActivity.STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, getString(R.string.label_order_no_data), View.VISIBLE)
                            order_list?.setPullRefreshEnable(false)
                            order_list?.setPullLoadMoreEnable(false)
                            adapter.setOrders(null)
                        }
                    }
                } else {
                    // A load-more result keeps the existing rows visible whatever the outcome.
                    order_list?.visibility = View.VISIBLE
                    if (response.body() != null && response.body()!!.result_code == 0) {
                        val newOrders = response.body()!!.data?.orders
                        if (newOrders == null || newOrders.isEmpty()) {
                            // Undoes the increment made when load-more was requested, so the next
                            // pull asks for the same page again. For example, a request sent with
                            // 2 leaves the counter at 2, and it returns to 1 here.
                            page--
                            order_list?.setPullLoadMoreEnable(false)
                        } else {
                            orders = orders.plus(newOrders)
                            adapter.setOrders(orders)
                        }
                    } else {
                        // A load-more reply with a nonzero result_code also rolls the counter
                        // back, so the same page is asked for again.
                        page--
                    }
                }
            } else {
                // An unsuccessful HTTP status follows the same path as a network failure: held
                // useful orders stay visible, and otherwise the no-response state is shown.
                if (page == 0) {
                    if (currentType == usefulType && orders.isNotEmpty()) {
                        order_list?.setPullRefreshEnable(true)
                        order_list?.setRefreshTime(timeFormat.format(Date()))
                        adapter.setOrders(orders)
                        order_list?.visibility = View.VISIBLE
                    } else {
                        showState(BaseActivity.STATE_NO_RESPONSE)
                        order_list?.setPullRefreshEnable(false)
                        adapter.setOrders(null)
                    }
                } else {
                    order_list?.visibility = View.VISIBLE
                    page--
                }
            }
            // The decremented local copy only takes effect once it is stored back into the counter
            // of the current type.
            if (currentType == usefulType) {
                usefulPage = page
            } else {
                allPage = page
            }
            // Only the response path refreshes the banner; onFailure leaves it as it was.
            refreshEventLayout()
            order_list?.stopLoadMore()
            order_list?.stopRefresh()
            loading = false
            // Re-enables the tabs that were disabled when the request was sent.
            content_tab_left?.isEnabled = true
            content_tab_right?.isEnabled = true
        }

        override fun onFailure(call: Call<ApiResponse<HomeConfig>>, t: Throwable) {
            // Mirrors the HTTP-failure branch of onResponse, except that it also scrolls to the
            // top and, with held useful orders, turns load-more on unconditionally.
            var page = if (currentType == usefulType) usefulPage else allPage
            order_list?.visibility = View.GONE
            order_list?.layoutManager?.scrollToPosition(0)
            showState(BaseActivity.STATE_CONTENT)
            if (page == 0) {
                if (currentType == usefulType && orders.isNotEmpty()) {
                    order_list?.setPullRefreshEnable(true)
                    order_list?.setPullLoadMoreEnable(true)
                    order_list?.setRefreshTime(timeFormat.format(Date()))
                    adapter.setOrders(orders)
                    order_list?.visibility = View.VISIBLE
                } else {
                    showState(BaseActivity.STATE_NO_RESPONSE)
                    order_list?.setPullRefreshEnable(false)
                    order_list?.setPullLoadMoreEnable(false)
                    adapter.setOrders(null)
                }
            } else {
                order_list?.visibility = View.VISIBLE
                // A failed load-more rolls back the pre-increment: a request for page 3 leaves the
                // counter at 2.
                page--
            }
            if (currentType == usefulType) {
                usefulPage = page
            } else {
                allPage = page
            }
            order_list?.stopLoadMore()
            order_list?.stopRefresh()
            loading = false
            content_tab_left?.isEnabled = true
            content_tab_right?.isEnabled = true
        }
    }

    /**
     * Opens the banner's page in WebViewActivity and logs an "order_activity" event with type
     * "list". It reads eventItem from the activity at click time.
     */
    private class EventClickListener(activity: RailwayTicketOrderListActivity) : View.OnClickListener {
        private val mActivity: RailwayTicketOrderListActivity = activity

        override fun onClick(v: View) {
            val map = HashMap<String, String>()
            map.put("type", "list")
            MobclickAgent.onEvent(mActivity, "order_activity", map)
            val intent = Intent(mActivity, WebViewActivity::class.java)
            intent.putExtra("web_title", mActivity.eventItem!!.name)
            intent.putExtra("url_data", mActivity.eventItem!!.android_url)
            // A token is requested only when redirect_type is exactly "oauth2"; a null or any
            // other value gives false.
            intent.putExtra("need_token", !mActivity.eventItem!!.redirect_type.isNullOrEmpty() && mActivity.eventItem!!.redirect_type == "oauth2")
            mActivity.startActivity(intent)
        }
    }

    private class EventCloseListener(activity: RailwayTicketOrderListActivity) : View.OnClickListener {
        private val mActivity: RailwayTicketOrderListActivity = activity

        override fun onClick(v: View) {
            // Hides the banner only until the next response, because refreshEventLayout can show
            // it again.
            mActivity.order_event_layout?.visibility = View.GONE
        }
    }

    /**
     * Shows the banner only on the useful tab with an eventItem whose android_url is non-empty; in
     * every other case it is hidden.
     */
    private fun refreshEventLayout() {
        if (currentType == usefulType && eventItem != null && !eventItem!!.android_url.isNullOrEmpty()) {
            order_event_layout?.visibility = View.VISIBLE
            order_event_image?.setCornerRadii(0f, 0f, 0f, 0f)
            // Skips the Glide load once the activity is finishing.
            if (!isFinishing && order_event_image != null) {
                Glide.with(this).load(eventItem!!.image).into(order_event_image)
            }
            // Fresh listeners are attached on every refresh; each replaces the one before it.
            order_event_layout?.setOnClickListener(EventClickListener(this))
            order_event_close_btn?.setOnClickListener(EventCloseListener(this))
        } else {
            order_event_layout?.visibility = View.GONE
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        specialBack = intent.getBooleanExtra("special_back", false)
        setContentView(R.layout.activity_user_order)

        val dm = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(dm)

        // The banner is full width, and its height is the screen width divided by 4.2 and
        // truncated; a 1080 px wide screen gives 257 px.
        val paramsEvent = LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                (dm.widthPixels / 4.2).toInt())
        order_event_layout.layoutParams = paramsEvent

        orderApi = ServiceFactory.getOrderService()
        // Tapping a row opens OrderDetailActivity with that order's order_code.
        adapter = OrderListAdapter(this, {
            val intent = Intent(this@RailwayTicketOrderListActivity, OrderDetailActivity::class.java)
            intent.putExtra("order_code", it.order_code)
            startActivity(intent)
        })
        adapter.setDeleteListener(object : OrderListAdapter.DeleteListener {
            // Logs "order_list_again" and opens HotelRoomActivity with the order's hotel code and
            // name.
            override fun onDelete(order: Order2) {
                MobclickAgent.onEvent(this@RailwayTicketOrderListActivity, "order_list_again")
                val intent = Intent(this@RailwayTicketOrderListActivity, HotelRoomActivity::class.java)
                intent.putExtra("hotel_code", order.hotel_code)
                intent.putExtra("hotel_name", order.hotel_name)
                startActivity(intent)
            }
        })
        adapter.setSelectListener(object : OrderListAdapter.SelectListener {
            override fun onSelect(order: Order2) {
                MobclickAgent.onEvent(this@RailwayTicketOrderListActivity, "order_list_leave")
                val intent = Intent(this@RailwayTicketOrderListActivity, WebViewActivity::class.java)
                // A token is requested when left_url's redirect_type is "oauth2"; left_url must be
                // non-null when this listener runs.
                intent.putExtra("need_token", order.left_url!!.redirect_type == "oauth2")
                intent.putExtra("web_title", getString(R.string.label_order_left))
                intent.putExtra("url_data", order.left_url!!.android_url)
                startActivity(intent)
            }
        })
        adapter.setPayListener(object : OrderListAdapter.PayListener {
            override fun onPay(order: Order2) {
                MobclickAgent.onEvent(this@RailwayTicketOrderListActivity, "order_list_pay")
                val intent = Intent(this@RailwayTicketOrderListActivity, OrderPayActivity::class.java)
                intent.putExtra("order_code", order.order_code)
                intent.putExtra("from_list", true)
                startActivity(intent)
            }
        })
        toast = ToastDialog(this)
        // Built once and reused. Its delete button acts on whatever deletePosition and codes the
        // last swipe-menu tap stored.
        confirm = HomeInnAlertDialog(this)
                .cancelable(true)
                .cancelOutside(true)
                .setContent(R.string.warning_del_order)
                .setFirstButton(R.string.label_cancel, null)
                .setSecondButton(R.string.label_del, View.OnClickListener {
                    showState(BaseActivity.STATE_LOADING)
                    // Sets the loading flag for the delete request as well, so list handlers stay
                    // idle until it finishes.
                    loading = true
                    orderApi.postDelOrder(deleteOrderCode ?: "", deleteHotelCode ?: "", PreferenceManager.getAuthToken(), "android").enqueue(object : Callback<ApiResponse<Any>> {
                        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
                            showState(BaseActivity.STATE_CONTENT)
                            loading = false
                            if (response != null && response.isSuccessful) {
                                if (response.body() != null && response.body()!!.result_code == 0) {
                                    // Drops the same index from the orders array and the adapter,
                                    // which keeps the two aligned for later appends and swipe
                                    // lookups.
                                    orders = orders.filterIndexed { i, _ -> i != deletePosition }.toTypedArray()
                                    adapter.removeOrder(deletePosition)
                                    val message = response.body()?.result
                                    // On success, a toast appears only if the server sent a
                                    // non-empty message.
                                    if (!message.isNullOrEmpty()) {
                                        toast.showMessage(response.body()?.result)
                                    }
                                } else {
                                    val message = response.body()?.result
                                    if (!message.isNullOrEmpty()) {
                                        toast.showMessage(response.body()?.result)
                                    } else {
                                        // On failure with no server message, the fallback text is
                                        // shown.
                                        toast.showMessageRes(R.string.warning_order_del_failed)
                                    }
                                }
                            } else {
                                toast.showMessageRes(R.string.label_api_no_response)
                            }
                        }

                        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                            showState(BaseActivity.STATE_CONTENT)
                            loading = false
                            toast.showMessageRes(R.string.label_api_no_response)
                        }

                    })
                })

        // Switching tabs resets the new type's counter and the orders array, then loads page 0.
        // The left tab selects useful with swipe and load-more off; the other tab selects all with
        // both on.
        detail_type_tab.setOnCheckedChangeListener { radioGroup, checkId ->
            if (!loading) {
                loading = true
                content_tab_left.isEnabled = false
                content_tab_right.isEnabled = false
                showState(BaseActivity.STATE_LOADING)
                order_list.visibility = View.GONE
                adapter.setOrders(null)
                order_list?.layoutManager?.scrollToPosition(0)
                if (checkId == R.id.content_tab_left) {
                    MobclickAgent.onEvent(this@RailwayTicketOrderListActivity, "order_now")
                    order_list?.setSwipeEnable(false)
                    order_list?.setPullLoadMoreEnable(false)
                    currentType = usefulType
                    usefulPage = 0
                    orders = emptyArray()
                    orderApi.getOrders(PreferenceManager.getAuthToken(), currentType, usefulPage).enqueue(callback)
                } else {
                    MobclickAgent.onEvent(this@RailwayTicketOrderListActivity, "order_his")
                    order_list?.setSwipeEnable(true)
                    order_list?.setPullLoadMoreEnable(true)
                    currentType = allType
                    allPage = 0
                    orders = emptyArray()
                    orderApi.getOrders(PreferenceManager.getAuthToken(), currentType, allPage).enqueue(callback)
                }
                // Asks the system to rebuild the options menu after the tab changes.
                invalidateOptionsMenu()
            }
        }

        // Pull, load-more and swipe stay off until the first response enables the ones that apply.
        order_list?.setPullLoadMoreEnable(false)
        order_list?.setPullRefreshEnable(false)
        order_list?.setSwipeEnable(false)
        order_list.layoutManager = LinearLayoutManager(this)
        order_list?.adapter = adapter
        // Adds one swipe-menu item per row, whose width comes from dipToPx.
        order_list?.setMenuCreator(object : SwipeMenuCreator {
            override fun create(menu: SwipeMenuBuilder) {
                // 创建删除按钮
                val menuItem = SwipeMenu(applicationContext)
                menuItem.initBackground()
                menuItem.setWidth(dipToPx(this@RailwayTicketOrderListActivity))
                menuItem.initTitle()
                menu.addMenu(menuItem)
            }
        })
        order_list?.setOnSwipedMenuItemClickListener(object : XRecyclerView.OnSwipedMenuItemClickListener {
            // menuPosition is used directly as the adapter index of the swiped row.
            override fun onMenuItemClick(menuPosition: Int, direction: Int) {
                if (!loading) {
                    deletePosition = menuPosition
                    val item = adapter.getOrder(menuPosition)
                    // If no order is found at that position, the codes from the previous tap stay
                    // in place.
                    if (item != null) {
                        deleteOrderCode = item.order_code
                        deleteHotelCode = item.hotel_code
                    }
                    confirm.show()
                }
            }
        })
        order_list?.setPullRefreshListener(object : XRecyclerView.PullRefreshListener {
            // Starts over from page 0 of the current type and empties the orders array so the
            // reply replaces the list.
            override fun onRefresh() {
                if (!loading) {
                    if (currentType == allType) {
                        allPage = 0
                        orders = emptyArray()
                        loading = true
                        content_tab_left.isEnabled = false
                        content_tab_right.isEnabled = false
                        orderApi.getOrders(PreferenceManager.getAuthToken(), currentType, allPage).enqueue(callback)
                    } else if (currentType == usefulType) {
                        usefulPage = 0
                        orders = emptyArray()
                        loading = true
                        content_tab_left.isEnabled = false
                        content_tab_right.isEnabled = false
                        orderApi.getOrders(PreferenceManager.getAuthToken(), currentType, usefulPage).enqueue(callback)
                    }
                }
            }

            override fun onLoadMore() {
                if (!loading) {
                    // 页号先加一，再以新页号请求
                    var page = if (currentType == usefulType) ++usefulPage else ++allPage
                    loading = true
                    content_tab_left.isEnabled = false
                    content_tab_right.isEnabled = false
                    orderApi.getOrders(PreferenceManager.getAuthToken(), currentType, page).enqueue(callback)
                }
            }
        })

    }

    /**
     * Resets the current type's counter to 0 and reloads it. Unlike refresh, it keeps the orders
     * array.
     */
    override fun onRetry() {
        order_list.visibility = View.GONE
        loading = true
        content_tab_left.isEnabled = false
        content_tab_right.isEnabled = false
        showState(BaseActivity.STATE_LOADING)
        if (currentType == allType) {
            allPage = 0
            orderApi.getOrders(PreferenceManager.getAuthToken(), currentType, allPage).enqueue(callback)
        } else if (currentType == usefulType) {
            usefulPage = 0
            orderApi.getOrders(PreferenceManager.getAuthToken(), currentType, usefulPage).enqueue(callback)
        }
    }

    /**
     * A new special_back intent switches to the useful tab. Checking the left tab fires the tab
     * listener, which reloads the list unless a request is running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        specialBack = intent.getBooleanExtra("special_back", false)
        if (specialBack) {
            currentType = usefulType
            content_tab_left?.setChecked(true)
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Reloads page 0 of the current type each time the screen resumes, including after returning
     * from the detail, pay or web screens. It is skipped while a request is running.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        if (!loading) {
            showState(BaseActivity.STATE_LOADING)
            order_list?.visibility = View.GONE
            loading = true
            content_tab_left?.isEnabled = false
            content_tab_right?.isEnabled = false
            order_list?.layoutManager?.scrollToPosition(0)
            adapter.setOrders(null)
            if (currentType == allType) {
                allPage = 0
                orders = emptyArray()
                orderApi.getOrders(PreferenceManager.getAuthToken(), currentType, allPage).enqueue(callback)
            } else if (currentType == usefulType) {
                usefulPage = 0
                orders = emptyArray()
                orderApi.getOrders(PreferenceManager.getAuthToken(), currentType, usefulPage).enqueue(callback)
            }
        }
    }

    /**
     * When special_back is set, the user tab of MainActivity is brought up with CLEAR_TOP before
     * this screen finishes; otherwise the screen simply finishes.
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

    companion object {
        /**
         * Sent as the type argument of getOrders; currentType holds one of these two values.
         */
        private val usefulType = "useful"
        private val allType = "all"
    }
}
