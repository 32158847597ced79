/*
 * Shows the signed-in user's coupons under three tabs: coupon packages, goods and breakfast. Each
 * tab loads its own list from the user service whenever it is checked. `onCreate` reads the
 * starting tab from the `coupon_type` extra, builds one adapter per tab and wires the tab
 * listener. Checking a tab sets `tabType`, swaps the list adapter and calls `onRetry`, which
 * disables the tabs and sends the request for that tab. One of three callbacks then re-enables the
 * tabs, clears `loading`, fills the adapter or shows an empty or error state, and writes the tab's
 * count into `coupon_num_text`.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.CouponAdapter
import com.lorrelix.homeinn.adapter.CouponAdapter3
import com.lorrelix.homeinn.adapter.CouponAdapter4
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.CouponProduct
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.TicketGroup
import com.lorrelix.homeinn.util.AppPreferences
import kotlinx.android.synthetic.main.activity_user_coupon.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserCouponActivity : BaseActivity() {
    /**
     * Set to true by `onRetry` and back to false by every callback outcome; while it is true,
     * clicks on `coupon_btn` are ignored.
     */
    private var loading = false
    private lateinit var userApi: UserAPIService
    private var userInfo: MemberInfo? = null
    private lateinit var packageAdapter: CouponAdapter3
    private lateinit var breakfastAdapter: CouponAdapter
    private lateinit var goodsAdapter: CouponAdapter4
    private lateinit var layoutInflater: LayoutInflater
    /**
     * Decides which request `onRetry` sends, which callback handles it, and what `coupon_btn`
     * opens.
     */
    private var tabType: Int = TYPE_COUPON
    /**
     * Counts shown in `coupon_num_text`, one per tab; each is rewritten by its tab's callback on
     * every outcome, with 0 on failure.
     */
    private var goodsCount = 0
    private var breakfastCount = 0
    private var couponCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_coupon)
        // A value other than 1, 2 or 3 matches no branch in the `when` at the end of this method,
        // so no tab is checked and this method starts no load.
        tabType = intent.getIntExtra("coupon_type", TYPE_COUPON)
        userInfo = AppPreferences.getUserData()
        userApi = ServiceFactory.getUserService()
        layoutInflater = LayoutInflater.from(this)
        packageAdapter = CouponAdapter3(this)
        breakfastAdapter = CouponAdapter(this)
        goodsAdapter = CouponAdapter4(this)
        coupon_list.layoutManager = LinearLayoutManager(this)
        // Pull gestures are off, so lists reload only through tab changes calling `onRetry`.
        coupon_list?.setPullLoadMoreEnable(false)
        coupon_list?.setPullRefreshEnable(false)
        // The coupon tab opens the used-coupon screen, and the goods tab opens the mall page
        // without a token. The breakfast branch opens the exchange page with `need_token` true;
        // its url keeps the `%1$s` placeholder unformatted here.
        coupon_btn?.setOnClickListener({
            if (!loading) {
                when (tabType) {
                    TYPE_COUPON -> {
                        startActivity(Intent(this, UserCouponUsedActivity::class.java))
                    }
                    TYPE_GOODS -> {
                        MobclickAgent.onEvent(this, "coupon_change")
                        val intent = Intent(this, WebViewActivity::class.java)
                        intent.putExtra("need_token", false)
                        intent.putExtra("web_title", "优选商城")
                        intent.putExtra("url_data", "https://mall.example")
                        startActivity(intent)
                    }
                    TYPE_BREAKFAST -> {
                        MobclickAgent.onEvent(this, "coupon_change")
                        val intent = Intent(this, WebViewActivity::class.java)
                        intent.putExtra("need_token", true)
                        intent.putExtra("web_title", getString(R.string.label_coupon_change))
                        intent.putExtra("url_data", "https://m.hotel-app.example/coupons/exchange_coupon?auth_code=%1\$s&client_info=android")
                        startActivity(intent)
                    }
                }
            }
        })
        // Attached before the initial tab is checked below, so that first check runs this listener
        // and starts the first load.
        coupon_type_tab.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.breakfast_tab -> {
                    tabType = TYPE_BREAKFAST
                    // Reset so the previous number is not shown while the new list loads. The
                    // coupon tab does not reset `couponCount` and keeps showing its last value.
                    breakfastCount = 0
                    coupon_num_text?.text = breakfastCount.toString()
                    coupon_list?.adapter = breakfastAdapter
                    coupon_btn?.visibility = View.GONE
                }
                R.id.goods_tab -> {
                    tabType = TYPE_GOODS
                    goodsCount = 0
                    coupon_num_text?.text = goodsCount.toString()
                    coupon_list?.adapter = goodsAdapter
                    coupon_btn?.visibility = View.VISIBLE
                    coupon_btn?.text = getString(R.string.label_buy_yx)
                }
                R.id.coupon_tab -> {
                    tabType = TYPE_COUPON
                    coupon_num_text?.text = couponCount.toString()
                    coupon_list?.adapter = packageAdapter
                    coupon_btn?.visibility = View.VISIBLE
                    coupon_btn?.text = getString(R.string.label_use_detail)
                }
            }
            // Every tab change reloads that tab from the server; nothing is cached between
            // switches.
            onRetry()
        }
        // Setting `isChecked` here triggers the listener above, which sets the adapter and calls
        // `onRetry`.
        when (tabType) {
            TYPE_COUPON -> coupon_tab.isChecked = true
            TYPE_GOODS -> goods_tab.isChecked = true
            TYPE_BREAKFAST -> breakfast_tab.isChecked = true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_used_coupon, menu)
        return true
    }

    /**
     * The menu item opens the same exchange page as the breakfast branch of `coupon_btn`, with
     * token and the unformatted url.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.coupon_used -> {
                MobclickAgent.onEvent(this, "coupon_change")
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("need_token", true)
                intent.putExtra("web_title", getString(R.string.label_coupon_change))
                intent.putExtra("url_data", "https://m.hotel-app.example/coupons/exchange_coupon?auth_code=%1\$s&client_info=android")
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called from the tab listener on every tab change. Disabling all three tabs keeps a second
     * request from starting before a callback re-enables them. The list and the count row stay
     * hidden until that callback decides what to show.
     */
    override fun onRetry() {
        loading = true
        coupon_tab?.isEnabled = false
        goods_tab?.isEnabled = false
        breakfast_tab?.isEnabled = false
        coupon_list?.visibility = View.GONE
        num_layout?.visibility = View.GONE
        showState(STATE_LOADING)
        // Goods and breakfast use the same `getProduct` call with different codes. They go to
        // separate callbacks because each fills a different adapter and count.
        if (tabType == TYPE_COUPON) {
            userApi.getUserCouponPackage(AppPreferences.getAuthToken(), "0").enqueue(couponCallback)
        } else if (tabType == TYPE_GOODS) {
            userApi.getProduct(AppPreferences.getAuthToken(), "android", "YXQ").enqueue(goodsCallback)
        } else if (tabType == TYPE_BREAKFAST) {
            userApi.getProduct(AppPreferences.getAuthToken(), "android", "ZCQ").enqueue(breakfastCallback)
        }
    }

    /**
     * Handles the package list, where each `TicketGroup` holds several coupons in `items`.
     */
    private val couponCallback = object : Callback<ApiResponse<Array<TicketGroup>>> {
        override fun onResponse(call: Call<ApiResponse<Array<TicketGroup>>>?, response: Response<ApiResponse<Array<TicketGroup>>>?) {
            // Hidden first; it is made visible again only when the response has a non-empty list.
            coupon_list?.visibility = View.GONE
            showState(STATE_CONTENT)
            coupon_tab?.isEnabled = true
            goods_tab?.isEnabled = true
            breakfast_tab?.isEnabled = true
            loading = false
            coupon_list?.stopRefresh()
            coupon_list?.stopLoadMore()
            coupon_list?.setPullLoadMoreEnable(false)
            // The count is taken before `result_code` is checked, so a body with data but a
            // nonzero code still sets it. For example, groups holding 2 and 3 items give 5; a
            // missing body or data gives 0.
            if (response?.isSuccessful == true) {
                // the count is the number of coupons in all packages together
                couponCount = response.body()?.data?.sumBy { it.items.size } ?: 0
                if (response.body()?.result_code == 0) {
                    val data = response.body()?.data
                    if (data?.isNotEmpty() == true) {
                        packageAdapter.packages = data
                        // Sized from `packages`, so it must follow that assignment, leaving one
                        // false entry per package. `buildItems` runs after both, and its result is
                        // stored as `rowCount` before the list is notified.
                        packageAdapter.expanded = BooleanArray(packageAdapter.packages.size)
                        packageAdapter.rowCount = packageAdapter.buildItems()
                        packageAdapter.notifyDataSetChanged()
                        coupon_list.visibility = View.VISIBLE
                    } else {
                        coupon_list.visibility = View.GONE
                        showState(STATE_EMPTY, R.drawable.no_data_icon, getString(R.string.warning_no_useful_coupon))
                    }

                } else {
                    // A nonzero `result_code` shows the server's own `result` text in the custom
                    // empty state.
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result, View.VISIBLE)
                }
            } else {
                // A non-2xx HTTP response clears the count and shows the no-response state.
                couponCount = 0
                showState(STATE_NO_RESPONSE)
            }
            // The count row is shown for every response outcome, even when the list is empty or
            // failed.
            num_layout?.visibility = View.VISIBLE
            coupon_num_text?.text = couponCount.toString()
        }

        // A network or parsing failure resets the count to 0 and shows the no-response state. Like
        // `onResponse`, it ends the loading phase by re-enabling the tabs.
        override fun onFailure(call: Call<ApiResponse<Array<TicketGroup>>>?, t: Throwable?) {
            coupon_list?.visibility = View.GONE
            coupon_list?.stopRefresh()
            coupon_list?.stopLoadMore()
            coupon_tab?.isEnabled = true
            goods_tab?.isEnabled = true
            breakfast_tab?.isEnabled = true
            couponCount = 0
            loading = false
            showState(STATE_NO_RESPONSE)
            num_layout?.visibility = View.VISIBLE
            coupon_num_text?.text = couponCount.toString()
        }
    }

    /**
     * Fills the goods adapter. The count is the number of products, not a sum over groups.
     */
    private val goodsCallback = object : Callback<ApiResponse<Array<CouponProduct>>> {
        override fun onResponse(call: Call<ApiResponse<Array<CouponProduct>>>?, response: Response<ApiResponse<Array<CouponProduct>>>?) {
            // Unlike the other two callbacks, this one does not hide the list first; it stays
            // hidden from `onRetry` unless data arrives.
            showState(STATE_CONTENT)
            loading = false
            coupon_tab?.isEnabled = true
            goods_tab?.isEnabled = true
            breakfast_tab?.isEnabled = true
            coupon_list?.stopRefresh()
            coupon_list?.stopLoadMore()
            coupon_list?.setPullLoadMoreEnable(false)
            if (response?.isSuccessful == true) {
                goodsCount = response.body()?.data?.size ?: 0
                if (response.body()?.result_code == 0) {
                    val data = response.body()?.data
                    if (data?.isNotEmpty() == true) {
                        coupon_list?.visibility = View.VISIBLE
                        goodsAdapter.coupons = data
                        goodsAdapter.notifyDataSetChanged()
                    } else {
                        // An empty list shows the goods-specific empty message, passing
                        // `View.GONE` as the last argument to `showState`.
                        showState(STATE_EMPTY, R.drawable.no_data_icon, getString(R.string.warning_no_goods_coupon), View.GONE)
                    }
                } else {
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result, View.VISIBLE)
                }
            } else {
                goodsCount = 0
                showState(STATE_NO_RESPONSE)
            }
            num_layout?.visibility = View.VISIBLE
            coupon_num_text?.text = goodsCount.toString()
        }

        override fun onFailure(call: Call<ApiResponse<Array<CouponProduct>>>?, t: Throwable?) {
            loading = false
            coupon_tab?.isEnabled = true
            goods_tab?.isEnabled = true
            breakfast_tab?.isEnabled = true
            coupon_list?.stopRefresh()
            coupon_list?.stopLoadMore()
            coupon_list?.setPullLoadMoreEnable(false)
            coupon_list?.visibility = View.GONE
            goodsCount = 0
            showState(STATE_NO_RESPONSE)
            num_layout?.visibility = View.VISIBLE
            coupon_num_text?.text = goodsCount.toString()
        }
    }

    /**
     * Fills the breakfast adapter; it follows the same order as `goodsCallback` but hides the list
     * explicitly before branching.
     */
    private val breakfastCallback = object : Callback<ApiResponse<Array<CouponProduct>>> {
        override fun onResponse(call: Call<ApiResponse<Array<CouponProduct>>>?, response: Response<ApiResponse<Array<CouponProduct>>>?) {
            showState(STATE_CONTENT)
            loading = false
            coupon_tab?.isEnabled = true
            goods_tab?.isEnabled = true
            breakfast_tab?.isEnabled = true
            coupon_list?.stopRefresh()
            coupon_list?.stopLoadMore()
            coupon_list?.setPullLoadMoreEnable(false)
            coupon_list?.visibility = View.GONE
            if (response?.isSuccessful == true) {
                // Set from the body's data size whenever HTTP succeeds, even if `result_code` is
                // nonzero.
                breakfastCount = response.body()?.data?.size ?: 0
                if (response.body()?.result_code == 0) {
                    val data = response.body()?.data
                    if (data?.isNotEmpty() == true) {
                        coupon_list?.visibility = View.VISIBLE
                        breakfastAdapter.products = data
                        breakfastAdapter.notifyDataSetChanged()
                    } else {
                        showState(STATE_EMPTY, R.drawable.no_data_icon, getString(R.string.warning_no_breakfast_coupon), View.GONE)
                    }
                } else {
                    // Unlike the other two callbacks, the custom empty state here is called
                    // without the visibility argument.
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result)
                }
            } else {
                showState(STATE_NO_RESPONSE)
                breakfastCount = 0
            }
            num_layout?.visibility = View.VISIBLE
            coupon_num_text?.text = breakfastCount.toString()
        }

        // On failure the tabs are re-enabled and `loading` cleared, so the user can switch tabs to
        // retry.
        override fun onFailure(call: Call<ApiResponse<Array<CouponProduct>>>?, t: Throwable?) {
            loading = false
            coupon_tab?.isEnabled = true
            goods_tab?.isEnabled = true
            breakfast_tab?.isEnabled = true
            coupon_list?.stopRefresh()
            coupon_list?.stopLoadMore()
            coupon_list?.setPullLoadMoreEnable(false)
            coupon_list?.visibility = View.GONE
            breakfastCount = 0
            showState(STATE_NO_RESPONSE)
            num_layout?.visibility = View.VISIBLE
            coupon_num_text?.text = breakfastCount.toString()
        }
    }

    /**
     * `onResume` and `onPause` are paired so the analytics agent sees this screen's visible
     * periods.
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
     * Tab constants; they are also the values accepted in the `coupon_type` extra.
     */
    companion object {
        // tab types, also read from the "coupon_type" extra
        private val TYPE_COUPON = 1
        private val TYPE_GOODS = 2
        private val TYPE_BREAKFAST = 3
    }

}
