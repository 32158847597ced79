/*
 * Shows a gift-card order fetched by its number and pays for it through Alipay. onCreate reads the
 * order number from the intent, and onRetry requests the order; orderCallback stores it in order
 * and fills the screen through populateOrderView, which is also where the click listeners are
 * attached. Paying runs PayClickListener, then paymentCallback, then PayHelper.pay, which posts
 * back to payHandler; on success giftCallback refreshes the stored member data and opens the
 * success screen. Every step shares the activity's fields, so order must be loaded before any
 * listener reads it.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alipay.PayHelper
import com.alipay.Result
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.Order
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The nested listener and callback classes hold an explicit activity reference and reach its
 * private fields directly.
 */
class GiftOrderPayActivity : BaseActivity() {
    private var priceDialog: PriceDetailDialog? = null
    private lateinit var order: Order
    private lateinit var progressDialog: ProgressDialog
    /**
     * Written from the payment-info response before Alipay is launched.
     */
    private var price:Int = 0
    private lateinit var userApi: UserAPIService
    private lateinit var orderApi: OrderAPIService
    /**
     * When true, leaving this screen by back first brings the gift-card screen forward.
     */
    private var newOrder = false
    private lateinit var toast: ToastDialog
    private var orderNo: String = ""
    /**
     * Starts checked, so the pay button is enabled on first display until the user unticks the
     * tip.
     */
    private var tipChecked: Boolean = true

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift_pay)
        progressDialog = ProgressDialog(this)
        priceDialog = PriceDetailDialog(this)
        toast = ToastDialog(this)
        progressDialog.makeCancelable()

        userApi = ServiceFactory.getUserService()
        orderApi = ServiceFactory.getOrderService()

        val orderNo = intent.getStringExtra("order_no")
        newOrder = intent.getBooleanExtra("new_order", false)
        // A missing or empty order number leaves the screen at once; newOrder is already read, so
        // back handling still applies.
        if (orderNo.isNullOrEmpty()) {
            onBackPressed()
            return
        }
        this.orderNo = orderNo
        findViewById<TextView>(R.id.text_tip).text = HotelUtils.fromHtml(getString(R.string.gift_card_tip))
        onRetry()
    }

    override fun onRetry() {
        showState(STATE_LOADING)
        // Content stays hidden while loading and is shown again only when the order loads
        // successfully.
        if (findViewById<LinearLayout>(R.id.main_content) != null) findViewById<LinearLayout>(R.id.main_content)!!.visibility = View.GONE
        val token = PreferenceManager.getAuthToken()
        orderApi.getGiftCardShowOrder(token, orderNo).enqueue(orderCallback)
    }

    /**
     * Dismisses both dialogs so neither stays attached to the destroyed activity's window.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }

    override fun onBackPressed() {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing gift-card screen forward and removes
        // activities above it; super then finishes this one as usual.
        if (newOrder) {
            val intent = Intent(this, GiftCardActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        super.onBackPressed()
    }

    /**
     * Has three outcomes: result_code 0 with data shows content, another code shows the empty
     * state with the server's result text, and an HTTP error or network failure shows a plain
     * empty state.
     */
    private val orderCallback = object : Callback<ApiResponse<ApiResponse.OrderWrapper>> {
        override fun onResponse(call: Call<ApiResponse<ApiResponse.OrderWrapper>>?, response: Response<ApiResponse<ApiResponse.OrderWrapper>>?) {
            if (response != null && response.isSuccessful()) {
                if (response.body()!!.result_code == 0 && response.body()!!.data != null) {
                    showState(STATE_CONTENT)
                    if (findViewById<LinearLayout>(R.id.main_content) != null) {
                        findViewById<LinearLayout>(R.id.main_content)!!.visibility = View.VISIBLE
                    }
                    // Must be set before populateOrderView, which reads it and registers the
                    // listeners that use it later.
                    order = response.body()!!.data!!.order
                    populateOrderView()
                    return
                }
                if (findViewById<LinearLayout>(R.id.main_content) != null) {
                    findViewById<LinearLayout>(R.id.main_content)!!.visibility = View.GONE
                }
                showState(STATE_EMPTY, R.drawable.no_data_icon, response.body()?.result, 0)
            } else {
                if (findViewById<LinearLayout>(R.id.main_content) != null) {
                    findViewById<LinearLayout>(R.id.main_content)!!.visibility = View.GONE
                }
                showState(STATE_EMPTY)
            }
        }

        override fun onFailure(call: Call<ApiResponse<ApiResponse.OrderWrapper>>?, t: Throwable?) {
            if (findViewById<LinearLayout>(R.id.main_content) != null) {
                findViewById<LinearLayout>(R.id.main_content)!!.visibility = View.GONE
            }
            showState(STATE_EMPTY)
        }
    }

    /**
     * Created as property initializers bound to this instance; payHandler's no-argument Handler
     * uses the looper of the thread building the activity.
     */
    private val paymentCallback = PayResponseCallback(this)

    private val payHandler = PayResultHandler(this)

    private val giftCallback = GiftPayCallback(this)

    /**
     * Dismisses the progress dialog on every path, since PayClickListener showed it before the
     * request.
     */
    class PayResponseCallback(private val activity: GiftOrderPayActivity) : Callback<ApiResponse<ApiResponse.PriceHolder>> {
        override fun onFailure(call: Call<ApiResponse<ApiResponse.PriceHolder>>?, t: Throwable?) {
            activity.progressDialog.dismiss()
            activity.toast.showMessageRes(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<ApiResponse.PriceHolder>>?, response: Response<ApiResponse<ApiResponse.PriceHolder>>?) {
            activity.progressDialog.dismiss()
            if (response != null && response.isSuccessful()) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    // On result_code 0 the body's result string is the payment payload handed
                    // unchanged to PayHelper.pay, whose outcome comes back through payHandler.
                    val payInfo = response.body()?.result
                    activity.price = response.body()?.data!!.price.toInt()
                    PayHelper.pay(activity, payInfo, activity.payHandler)
                } else {
                    activity.toast.showMessage(response.body()?.result)
                }
            } else {
                activity.toast.showMessageRes(R.string.label_api_no_response)
            }
        }
    }

    /**
     * Opens the gift-card description page, built on ServiceFactory.appBaseUrl, in WebViewActivity
     * with its extra menu turned off.
     */
    class InfoClickListener(private val activity: GiftOrderPayActivity) : View.OnClickListener {

        override fun onClick(v: View?) {
            MobclickAgent.onEvent(activity, "gift_pay_info")
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("web_title", activity.getString(R.string.label_gift_card_dec))
            intent.putExtra("url_data", ServiceFactory.appBaseUrl + "/api/v4/static_pages/gift_card")
            intent.putExtra("show_more", false)
            this.activity.startActivity(intent)
        }
    }

    class PayClickListener(private val activity: GiftOrderPayActivity) : View.OnClickListener {

        override fun onClick(v: View?) {
            MobclickAgent.onEvent(activity, "gift_pay_now")
            // Without Alipay installed no request is sent; only a warning is shown.
            if (HotelUtils.isAlipayInstalled(activity)) {
                activity.progressDialog.show()
                // Sends the loaded order's total_amt with the order number; paymentCallback
                // dismisses the progress dialog.
                activity.userApi.giftcardPay(PreferenceManager.getAuthToken(), activity.orderNo, activity.order.total_amt)
                        .enqueue(activity.paymentCallback)
            } else {
                activity.toast.showMessageRes(R.string.warning_install_alipay)
            }
        }
    }

    /**
     * Keeps the pay button's enabled state and the tip icon's selection equal to tipChecked, so
     * payment is possible only while the tip is ticked.
     */
    class TipToggleListener(private val activity: GiftOrderPayActivity) : View.OnClickListener {

        override fun onClick(v: View?) {
            MobclickAgent.onEvent(activity, "gift_pay_info_check")
            activity.tipChecked = !activity.tipChecked
            activity.findViewById<Button>(R.id.commit_order_btn).isEnabled = activity.tipChecked
            activity.findViewById<ImageView>(R.id.tip_btn).isSelected = activity.tipChecked
        }
    }

    /**
     * Runs after a successful payment; both the response and the failure path open
     * GiftCardSuccessActivity with the order's price and number and finish this screen, so a
     * failed user-info refresh does not block the flow.
     */
    class GiftPayCallback(private val activity: GiftOrderPayActivity) : Callback<ApiResponse<MemberInfo>> {
        override fun onResponse(call: Call<ApiResponse<MemberInfo>>?, response: Response<ApiResponse<MemberInfo>>?) {
            if (response != null && response.isSuccessful() && response.body()?.data != null) {
                val userInfo = response.body()?.data
                val authToken = PreferenceManager.getAuthToken()
                // If the server returns an empty auth_token and a token is stored locally, the
                // local one is reused; for example an empty token plus a stored token becomes that
                // stored token and the data is saved.
                if (userInfo != null && authToken != null && userInfo.auth_token.isEmpty()) userInfo.auth_token = authToken
                if (userInfo != null && userInfo.auth_token.isNotEmpty()) {
                    // Merges the fresh fields into the stored user data before saving; data with
                    // no token at all is not saved.
                    val member = HotelUtils.copyMemberFields(PreferenceManager.getUserData(), userInfo, 0)
                    PreferenceManager.setUserData(member)
                }
            }
            val intent = Intent(activity, GiftCardSuccessActivity::class.java)
            intent.putExtra("price", activity.order.total_amt)
            intent.putExtra("order_no", activity.orderNo)
            this.activity.startActivity(intent)
            this.activity.finish()
        }

        override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, t: Throwable?) {
            val intent = Intent(activity, GiftCardSuccessActivity::class.java)
            intent.putExtra("price", activity.order.total_amt)
            intent.putExtra("order_no", activity.orderNo)
            this.activity.startActivity(intent)
            this.activity.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    // Receives the result posted back by PayHelper.pay
    class PayResultHandler(private val activity: GiftOrderPayActivity) : Handler() {
        /**
         * Only what == 1 is parsed as a payment result; any other what shows msg.obj as text.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Fallback text shown if msg.obj is not a String, because the failed cast is caught
            // and control falls through to the final toast.
            var result = "支付失败"
            try {
                result = msg.obj as String
                when (msg.what) {
                    1 -> {
                        val payResult = Result(result)
                        val status = payResult.resultByStatus
                        val ret = payResult.resultStatus

                        // Since && binds tighter than ||, success is either a status text equal to
                        // the literal or a resultStatus of "9000".
                        if (status != null && status == "支付成功" || ret != null && ret == "9000") {
                            // The member info is refreshed only after the success toast's callback
                            // runs, which leads on to giftCallback.
                            activity.toast.showMessage("支付成功") {
                                val token = PreferenceManager.getAuthToken()
                                activity.userApi.getUserInfo(token).enqueue(activity.giftCallback)
                            }
                            return
                        }
                        // A non-success result with an empty status returns without any message.
                        if (status != null && status != "") {
                            activity.toast.showMessage(status)
                        }
                        return
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            activity.toast.showMessage(result)
        }
    }

    /**
     * Fills the screen from order, so it may run only after orderCallback has set it.
     */
    private fun populateOrderView() {
        val orderValueText = findViewById<TextView>(R.id.order_value_text)
        // Appends a unit suffix to each number; for example a value of 100 is shown as 100
        // followed by the suffix.
        orderValueText.text = "${order.value}元"

        val amountText = findViewById<TextView>(R.id.order_amount_text)
        amountText.text = "${order.num}张"

        val invoice = order.invoice
        // A null or empty invoice hides the invoice row together with its shadow and tip;
        // otherwise all three are shown and filled.
        if (invoice.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.layout_invoice).visibility = View.GONE
            findViewById<View>(R.id.view_shadow).visibility = View.GONE
            findViewById<TextView>(R.id.order_tips).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.layout_invoice).visibility = View.VISIBLE
            findViewById<View>(R.id.view_shadow).visibility = View.VISIBLE
            findViewById<TextView>(R.id.order_tips).visibility = View.VISIBLE
            findViewById<TextView>(R.id.invoice_text).text = order.invoice
        }

        findViewById<TextView>(R.id.price_text).text = "${order.total_amt}元"
        findViewById<TextView>(R.id.order_price_text).text = "${order.total_amt}"
        findViewById<TextView>(R.id.score_tag).visibility = View.GONE
        findViewById<Button>(R.id.commit_order_btn).text = getString(R.string.label_pay_now)
        // Re-applies the current tipChecked so a reload keeps the user's toggle instead of
        // resetting it.
        findViewById<Button>(R.id.commit_order_btn).isEnabled = tipChecked
        findViewById<ImageView>(R.id.tip_btn).isSelected = tipChecked
        findViewById<ImageView>(R.id.tip_btn).setOnClickListener(TipToggleListener(this))
        findViewById<TextView>(R.id.price_detail_tag).visibility = View.GONE
        findViewById<Button>(R.id.commit_order_btn).setOnClickListener(PayClickListener(this))

        findViewById<TextView>(R.id.text_tip).setOnClickListener(InfoClickListener(this))
    }
}
