/*
 * Shows the details of one order and lets the user act on it. The order code comes from the
 * launching intent, the detail is fetched through OrderAPIService, and detailCallback passes it to
 * bindOrder, which fills the OrderAdapter list and the bottom price and action bar. The adapter's
 * click callbacks open other screens or dialogs. Cancelling goes through a confirm dialog, then
 * the cancel request, then a member-info refresh, and finally the screen finishes with RESULT_OK.
 * Screenshot observation runs only between onResume and onPause, and a new intent reloads the
 * screen through the same callback.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.util.DisplayMetrics
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.adapter.OrderAdapter
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog
import com.lorrelix.homeinn.dialog.ScreenShareDialog
import com.lorrelix.homeinn.dialog.TaxiDialog
import com.lorrelix.homeinn.dialog.TellDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.Order2
import com.lorrelix.homeinn.model2.PoiInfo
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.ScreenShotManager
import kotlinx.android.synthetic.main.activity_order_detail.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderDetailActivity : BaseActivity() {

    /**
     * Read from the intent. It becomes the adapter's cancelEnabled, and when true the pay button
     * goes back instead of opening the pay screen.
     */
    private var isNewOrder = false
    /**
     * Starts empty. onCreate falls back to an empty string when the extra is missing.
     */
    private var orderCode = ""
    private lateinit var orderApi: OrderAPIService
    private lateinit var userApi: UserAPIService
    private lateinit var progressDialog: ProgressDialog
    private lateinit var toast: ToastDialog
    private lateinit var taxiAlert: TaxiDialog
    /**
     * Location read from preferences in onCreate and passed to the taxi dialog; it may be null.
     */
    private var stateHelper: PoiInfo? = null
    private lateinit var tellAlert: TellDialog
    private lateinit var priceDialog: PriceDetailDialog
    /**
     * Screenshot observer; its callback hands the captured data to scShareDialog.
     */
    private lateinit var fkScShot: ScreenShotManager
    private lateinit var scShareDialog: ScreenShareDialog
    private lateinit var adapter: OrderAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stateHelper = PreferenceManager.getLocationInfo()
        isNewOrder = intent.getBooleanExtra("is_new_order", false)
        orderCode = intent.getStringExtra("order_code") ?: ""
        // onBackPressed only starts finishing; the rest of onCreate still runs, so every lateinit
        // dialog is set before onDestroy dismisses it.
        if (orderCode.isNullOrEmpty()) onBackPressed()
        setContentView(R.layout.activity_order_detail)
        tellAlert = TellDialog(this)
        taxiAlert = TaxiDialog(this)
        progressDialog = ProgressDialog(this)
        toast = ToastDialog(this)
        priceDialog = PriceDetailDialog(this)
        orderApi = ServiceFactory.getOrderService()
        userApi = ServiceFactory.getUserService()
        scShareDialog = ScreenShareDialog(this)

        // The lambda fills the share dialog with the captured data and shows it. It can only fire
        // while observing, which onResume starts and onPause stops.
        fkScShot = ScreenShotManager.create(this, {
            scShareDialog.setShareData(it)
            scShareDialog.show()
        })

        // The default display's metrics are measured once and given to the adapter.
        val metrix = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrix)
        adapter = OrderAdapter(this@OrderDetailActivity, metrix).apply {
            onOrderClick = {
                MobclickAgent.onEvent(this@OrderDetailActivity, "book_order_detail_see")
                val intent = Intent(this@OrderDetailActivity, HotelRoomActivity::class.java)
                intent.putExtra("hotel_code", it.hotel_code)
                intent.putExtra("hotel_name", it.hotel_name)
                startActivity(intent)
            }
            // Only the second button of the confirm dialog does anything. It shows the progress
            // dialog and posts the cancel with the stored auth token, and cancelCallback dismisses
            // the progress dialog on every outcome.
            onCancelClick = { ord ->
                MobclickAgent.onEvent(this@OrderDetailActivity, "book_order_detail_cancel")
                HomeInnAlertDialog(this@OrderDetailActivity)
                        .setContent(R.string.label_cancel_order_tip)
                        .setFirstButton(R.string.label_x, View.OnClickListener { })
                        .setSecondButton(R.string.label_o, View.OnClickListener {
                            progressDialog.show()
                            orderApi.postCancelOrder(ord.order_code, ord.hotel_code, PreferenceManager.getAuthToken(), "android")
                                    .enqueue(cancelCallback)
                        }).show()
            }
            // Passes the stored location, possibly null, together with the clicked order to the
            // taxi dialog.
            onTaxiClick = {
                MobclickAgent.onEvent(this@OrderDetailActivity, "book_order_detail_taxi")
                taxiAlert.setLocation(stateHelper).setOrder(it).show()
            }
            onNavigateClick = {
                MobclickAgent.onEvent(this@OrderDetailActivity, "book_order_detail_map")
                val intent = Intent(this@OrderDetailActivity, MapActivity::class.java)
                intent.putExtra("lat", it.lat)
                intent.putExtra("lng", it.lng)
                intent.putExtra("hotel_code", it.hotel_code)
                intent.putExtra("hotel_name", it.hotel_name)
                intent.putExtra("hotel_address", it.address)
                startActivity(intent)
            }
            // Opens the order's android_url in the web view and asks it to attach the user token.
            onAiHotelClick = {
                MobclickAgent.onEvent(this@OrderDetailActivity, "book_order_detail_ai")
                val intent = Intent(this@OrderDetailActivity, WebViewActivity::class.java)
                intent.putExtra("url_data", it.room_control_service!!.android_url)
                intent.putExtra("need_token", true)
                intent.putExtra("web_title", getString(R.string.label_order_control))
                startActivity(intent)
            }
            // The analytics map sends service_status as extra_type, or an empty string when it is
            // null.
            onSelectClick = {
                val info = HashMap<String, String>()
                info["extra_type"] = it.service_status ?: ""
                MobclickAgent.onEvent(this@OrderDetailActivity, "order_service_option", info)
                val intent = Intent(this@OrderDetailActivity, RoomListSelActivity::class.java)
                intent.putExtra("order_code", it.order_code)
                intent.putExtra("order_status", it.order_status)
                intent.putExtra("sel_amount", it.amount)
                startActivity(intent)
            }
            onTellClick = {
                MobclickAgent.onEvent(this@OrderDetailActivity, "book_order_detail_tell")
                tellAlert.setHotelTell(it.tel)
                tellAlert.show()
            }
        }
        // Pull-to-refresh and load-more are turned off, so data only arrives through onRetry or
        // onNewIntent.
        detail_rv.layoutManager = LinearLayoutManager(this)
        detail_rv.setPullLoadMoreEnable(false)
        detail_rv.setPullRefreshEnable(false)
        detail_rv.setHeaderBackgroundColor(ResourcesCompat.getColor(resources, R.color.gray_bg_color, theme))
        detail_rv.adapter = adapter
        onRetry()
    }

    /**
     * Also called at the end of onCreate. It shows the loading state until detailCallback replaces
     * it.
     */
    override fun onRetry() {
        showState(STATE_LOADING)
        orderApi.getOrderDetail(orderCode, PreferenceManager.getAuthToken())
                .enqueue(detailCallback)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Dismisses every dialog the screen owns so none outlives the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
        taxiAlert.dismiss()
        tellAlert.dismiss()
        priceDialog.dismiss()
        scShareDialog.dismiss()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        fkScShot.startObserving()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        fkScShot.stopObserving()
    }

    /**
     * A null order changes nothing, leaving the content state with whatever the adapter already
     * held. cancelEnabled and order must be set before buildItems, because the item count is
     * derived from them.
     */
    private fun bindOrder(order: Order2?) {
        if (order != null) {
            adapter.cancelEnabled = isNewOrder
            adapter.order = order
            adapter.itemCount = adapter.buildItems()
            adapter.notifyDataSetChanged()
            // For flag 4 the price-detail tag is hidden and no click listener is attached. For any
            // other flag, tapping the price area opens the price dialog for this order.
            if (order.flag == 4) {
                price_detail_tag.visibility = View.GONE
            } else {
                price_click_layout?.setOnClickListener {
                    MobclickAgent.onEvent(this, "book_order_detail_price_detail")
                    priceDialog.setOrder(order)
                    priceDialog.show()
                }
            }
            // Status "P" with either of the two listed credit pay_method strings gets the credit
            // label. Otherwise the status picks the label, and any unlisted status shows the
            // cancelled label. For example, "Q" shows the cancel-wait text, and the else branch
            // below then disables the button.
            commit_order_btn.text = getString(
                    if (order.order_status == "P" && (order.pay_method != null && (order.pay_method == "App阿里旅行信用住" || order.pay_method == "官网阿里旅行信用住")))
                        R.string.label_ali_credit
                    else when (order.order_status) {
                        "F" -> R.string.label_cancel_failed
                        "I" -> R.string.label_check_in
                        "Q" -> R.string.label_cancel_wait
                        "O" -> R.string.label_check_out
                        "R", "W", "B" -> R.string.label_pay_now
                        "A" -> R.string.label_must_review
                        "D" -> R.string.label_guarantee
                        "P" -> R.string.label_pay
                        else -> R.string.label_canceled
                    })
            // Only R, W and B leave the button clickable. The text is set to pay-now again,
            // matching the mapping above. A new order goes back to the previous screen, while an
            // existing one opens OrderPayActivity with its code.
            if (order.order_status == "R" || order.order_status == "W" || order.order_status == "B") {
                commit_order_btn.text = getString(R.string.label_pay_now)
                commit_order_btn.visibility = View.VISIBLE
                commit_order_btn.setOnClickListener({
                    MobclickAgent.onEvent(this, "book_order_detail_pay")
                    if (isNewOrder) onBackPressed() else {
                        val intent = Intent(this@OrderDetailActivity, OrderPayActivity::class.java)
                        intent.putExtra("order_code", order.order_code)
                        startActivity(intent)
                    }
                })
            } else {
                commit_order_btn.isEnabled = false
            }
            // For flag 4 the score replaces the price, the same split used for the price-detail
            // tag above.
            if (order.flag == 4) {
                price_tag?.visibility = View.GONE
                score_tag?.visibility = View.VISIBLE
                order_price_text?.text = order.score.toString()
            } else {
                score_tag?.visibility = View.GONE
                price_tag?.visibility = View.VISIBLE
                // The shown price is the sum of four pay_info parts. For example, pending 80 plus
                // wallet 20, with score and third_pay at 0, shows 100.
                order_price_text?.text = (order.pay_info.pending_pay + order.pay_info.score + order.pay_info.wallet + order.pay_info.third_pay).toString()
            }

            val promotion = order.pay_promotion
            // The condition holds exactly when the status is R or W. The promotion name is toasted
            // only if its desc is non-empty and its value is positive.
            if ((order.order_status == "R" || (order.order_status == "W" && order.order_status != "B")) && promotion != null) {
                if (promotion.desc != null && promotion.desc != "" && promotion.value > 0) {
                    toast.showMessage(promotion.name)
                }
            }
        }
    }

    /**
     * Reloads in place for a reused instance: it re-reads both extras and fetches the new code
     * with the same callback as onRetry.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        isNewOrder = intent.getBooleanExtra("is_new_order", false)
        orderCode = intent.getStringExtra("order_code")
        if (orderCode.isNullOrEmpty()) onBackPressed()
        showState(STATE_LOADING)
        orderApi.getOrderDetail(orderCode, PreferenceManager.getAuthToken())
                .enqueue(detailCallback)
    }

    /**
     * Shared by onRetry and onNewIntent. onResponse first switches to content, then may replace it
     * with the empty state, which shows the server's result text, or with no-response. result_code
     * 0 is the only success.
     */
    private val detailCallback = object : Callback<ApiResponse<Order2>> {
        override fun onFailure(call: Call<ApiResponse<Order2>>?, t: Throwable?) {
            showState(STATE_NO_RESPONSE)
        }

        override fun onResponse(call: Call<ApiResponse<Order2>>?, response: Response<ApiResponse<Order2>>?) {
            showState(STATE_CONTENT)
            if (response != null && response.isSuccessful) {
                val bf = response.body()
                if (bf != null && bf.result_code == 0) {
                    bindOrder(bf.data)
                } else {
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, bf?.result, 0)
                }
            } else {
                showState(STATE_NO_RESPONSE)
            }
        }
    }

    /**
     * Created with the activity itself, so the callback can reach its private fields.
     */
    private val cancelCallback = CancelOrderCallback(this)

    /**
     * A nested, not inner, class, so it gets the activity through the constructor. Being nested
     * lets apply reach the activity's private dialogs and services.
     */
    private class CancelOrderCallback(val activity: OrderDetailActivity) : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            activity.apply {
                progressDialog.dismiss()
                toast.showMessage(getString(R.string.label_api_no_response))
            }
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            activity.apply {
                if (response != null && response.isSuccessful) {
                    val bf1 = response.body()
                    if (bf1 != null && bf1.result_code == 0) {
                        // Runs as soon as the cancel succeeds, before the refresh, so the count
                        // drops even if the refresh below fails.
                        PreferenceManager.decrementNotCheckIn()
                        // Refresh the cached member info after the order was cancelled
                        userApi.getUserInfo(PreferenceManager.getAuthToken())
                                .enqueue(object : Callback<ApiResponse<MemberInfo>> {
                                    // The cancel has already succeeded, so a failed refresh still
                                    // reports success and finishes with RESULT_OK.
                                    override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, t: Throwable?) {
                                        activity.apply {
                                            progressDialog.dismiss()
                                            toast.showMessageRes(R.string.warning_order_cancel_success, unit = {
                                                setResult(Activity.RESULT_OK)
                                                finish()
                                            })
                                        }
                                    }

                                    override fun onResponse(call: Call<ApiResponse<MemberInfo>>?, response: Response<ApiResponse<MemberInfo>>?) {
                                        activity.apply {
                                            progressDialog.dismiss()
                                            if (response != null && response.isSuccessful) {
                                                val bf1 = response.body()
                                                var mb: MemberInfo? = null
                                                if (bf1?.data != null) {
                                                    mb = bf1.data
                                                    val token = PreferenceManager.getAuthToken()
                                                    // If the server returns an empty auth_token, the
                                                    // stored token is kept. The cached user data is
                                                    // updated only when a non-empty token is present.
                                                    if (mb != null && token != null && mb.auth_token == "")
                                                        mb.auth_token = token
                                                    if (mb != null && mb.auth_token.length != 0) {
                                                        PreferenceManager.setUserData(
                                                                HotelUtils.copyMemberFields(PreferenceManager.getUserData(),
                                                                        mb, 0))
                                                    }
                                                }
                                            }
                                            // Runs whether or not the refresh returned usable
                                            // data. setResult and finish wait for the toast's
                                            // completion callback.
                                            toast.showMessageRes(R.string.warning_order_cancel_success, unit = {
                                                setResult(Activity.RESULT_OK)
                                                finish()
                                            })
                                        }
                                    }

                                })
                    } else {
                        // The server refused the cancel, so its result message is shown and the
                        // screen stays open.
                        progressDialog.dismiss()
                        toast.showMessage(response.body()?.result)
                    }
                } else {
                    // A failed HTTP response is treated like a network failure: progress is
                    // dismissed and the no-response text is shown.
                    progressDialog.dismiss()
                    toast.showMessage(getString(R.string.label_api_no_response))
                }
            }
        }
    }

}
