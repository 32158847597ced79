/*
 * Shows one gift card order, fetched by order number from the order service, and lays out its
 * price, invoice, status and action buttons. The number comes from the "order_no" extra in
 * onCreate or onNewIntent. onRetry sends the request, and orderCallback takes the reply, stores it
 * in order and calls bindOrder to fill the views. Because onResume also calls onRetry, the order
 * is reloaded each time the screen returns to the foreground, for example after the pay or invoice
 * screens it opens. Page state moves between loading, content and a custom empty state through
 * showState.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.View

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.PriceDetailDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Order
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils

import kotlinx.android.synthetic.main.activity_giftcard_detail.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftCardOrderDetailActivity : BaseActivity() {
    private lateinit var orderApi: OrderAPIService
    private lateinit var loadingDialog: ToastDialog
    private lateinit var priceDetailDialog: PriceDetailDialog
    /**
     * Holds the order from the last successful reply. bindOrder and every click listener read it
     * with !!, so it must be set before any of them runs.
     */
    private var order: Order? = null
    /**
     * Set true when a request starts and set false by clearLoading once the reply or failure
     * arrives.
     */
    private var isLoading = false
    /**
     * Stays empty until an intent supplies a non-empty "order_no" extra. onRetry sends it as it
     * stands.
     */
    private var orderNo = ""

    /**
     * Hides the content and shows the loading state, then enqueues the request with the stored
     * auth token. The request runs asynchronously, and its result arrives in orderCallback.
     */
    override fun onRetry() {
        isLoading = true
        showState(STATE_LOADING)
        main_content.visibility = View.GONE
        val authToken = AppPreferences.getAuthToken()
        orderApi.getGiftCardShowOrder(authToken, orderNo).enqueue(orderCallback)
    }

    /**
     * When a running instance receives a new intent, the order number is replaced and the order
     * reloaded. A missing or empty extra closes the screen through onBackPressed instead.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val intentOrderNo = intent!!.getStringExtra("order_no")
        if (intentOrderNo == null || intentOrderNo.isEmpty()) {
            onBackPressed()
        } else {
            orderNo = intentOrderNo
            onRetry()
        }
    }

    /**
     * The dialogs and orderApi are created before the extra is read, because onRetry needs
     * orderApi. On first open onRetry runs here and again from onResume, and each reply rebinds
     * the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_giftcard_detail)
        loadingDialog = ToastDialog(this)
        priceDetailDialog = PriceDetailDialog(this)
        orderApi = ServiceFactory.getOrderService()

        val intentOrderNo = intent!!.getStringExtra("order_no")
        if (intentOrderNo == null || intentOrderNo.isEmpty()) {
            onBackPressed()
        } else {
            orderNo = intentOrderNo
            onRetry()
        }
    }

    /**
     * Reloads on every return to the foreground. The MobclickAgent onResume and onPause calls form
     * a pair for analytics session tracking.
     */
    override fun onResume() {
        super.onResume()
        showState(STATE_LOADING)
        main_content.visibility = View.GONE
        onRetry()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    /**
     * Every outcome first hides the content and clears the loading flag. Only an HTTP success
     * whose body has result_code 0 and non-null data shows the content and binds the order. For
     * example, HTTP 200 with result_code 1 gives the no-data icon with the server's result text. A
     * non-2xx reply or a network failure shows the plain custom empty state.
     */
    private val orderCallback = object : Callback<ApiResponse<ApiResponse.OrderWrapper>> {
        override fun onResponse(
            call: Call<ApiResponse<ApiResponse.OrderWrapper>>?,
            response: Response<ApiResponse<ApiResponse.OrderWrapper>>?
        ) {
            main_content?.visibility = View.GONE
            clearLoading()
            if (response != null && response.isSuccessful) {
                if (response.body()!!.result_code == 0 && response.body()!!.data != null) {
                    main_content?.visibility = View.VISIBLE
                    showState(STATE_CONTENT)
                    order = response.body()!!.data!!.order
                    bindOrder()
                } else {
                    showState(STATE_EMPTY_CUSTOM, R.drawable.no_data_icon, response.body()?.result, 0)
                }
            } else {
                showState(STATE_EMPTY_CUSTOM)
            }
        }

        override fun onFailure(call: Call<ApiResponse<ApiResponse.OrderWrapper>>?, t: Throwable?) {
            main_content?.visibility = View.GONE
            clearLoading()
            showState(STATE_EMPTY_CUSTOM)
        }

    }

    private fun clearLoading() {
        isLoading = false
    }

    /**
     * Views that only some statuses show, such as gift_cancel_tip, gift_time_layout and score_tag,
     * are first set to hidden. This is needed because the same views are rebound on every reload,
     * and a branch that doesn't touch a view would otherwise leave it as the previous order set
     * it.
     */
    private fun bindOrder() {
        val myOrder = order!!
        price_text.text = myOrder.total_amt.toString()
        order_value_text.text = "${myOrder.value}元"
        order_amount_text.text = "${myOrder.num}张"
        gift_cancel_tip.visibility = View.GONE
        gift_cancel_tip.text = HotelUtils.fromHtml(getString(R.string.label_gift_cancel_tip))
        // With no invoice yet, the row offers a supplemental invoice: the arrow shows and the row
        // is enabled. With an invoice, the row shows the invoice title and is disabled, so its
        // click listener does not fire.
        if (myOrder.invoice.isEmpty()) {
            gift_invoice_option.text = getString(R.string.label_invoice)
            invoice_title.text = getString(R.string.label_supplemental_invoice)
            img_right.visibility = View.VISIBLE
            layout_invoice.isEnabled = true
            gift_invoice_des.visibility = View.VISIBLE
            gift_invoice_tip.visibility = View.VISIBLE
        } else {
            gift_invoice_option.text = getString(R.string.invoice_text)
            invoice_title.text = myOrder.invoice
            img_right.visibility = View.GONE
            layout_invoice.isEnabled = false
            gift_invoice_des.visibility = View.GONE
            gift_invoice_tip.visibility = View.GONE
        }
        // The order tip shows only when express_fee is non-zero. For example, a fee of 0 hides it
        // and a fee of 10 shows it.
        if (myOrder.express_fee == 0) {
            order_tip.visibility = View.GONE
        } else {
            order_tip.visibility = View.VISIBLE
        }
        order_date.text = myOrder.date
        order_num.text = myOrder.order_no
        score_tag.visibility = View.GONE
        order_price_text.text = myOrder.total_amt.toString()
        gift_time_layout.visibility = View.GONE
        // Status "0" means awaiting payment and shows a pay button. Both "2" and "F" lead to the
        // redeem or view-password buttons. "4" and any other value are shown as canceled in the
        // same way.
        when (myOrder.status) {
            "0" -> {
                order_status_text.text = getString(R.string.label_must_pay)
                order_status_text.setTextColor(
                    ResourcesCompat.getColor(
                        resources, R.color.special_text_color, theme
                    )
                )
                layout_btn.visibility = View.GONE
                layout_price.visibility = View.VISIBLE
                line.visibility = View.GONE
                // For an unpaid order, the invoice row and its shadows show only when an invoice
                // already exists.
                if (myOrder.invoice.isEmpty()) {
                    layout_invoice.visibility = View.GONE
                    view_shadow.visibility = View.GONE
                    layout_shadow.visibility = View.GONE
                } else {
                    layout_invoice.visibility = View.VISIBLE
                    view_shadow.visibility = View.VISIBLE
                    layout_shadow.visibility = View.VISIBLE
                }
                commit_order_btn.text = getString(R.string.label_pay_now)
                commit_order_btn.setOnClickListener {
                    MobclickAgent.onEvent(this, "gift_order_pay")
                    startActivity(
                        Intent(this, GiftOrderPayActivity::class.java).putExtra(
                            "order_no",
                            order!!.order_no
                        )
                    )
                }
            }
            "2", "F" -> {
                // A use_status of "N" shows the must-receive label, both buttons, the cancel tip
                // and the expiry date when present. Any other use_status shows the received label
                // with only the password button.
                if (myOrder.use_status == "N") {
                    order_status_text.text = getString(R.string.label_must_receive)
                    order_status_text.setTextColor(
                        ResourcesCompat.getColor(
                            resources, R.color.special_text_color, theme
                        )
                    )
                    receive_btn.visibility = View.VISIBLE
                    look_pwd_btn.visibility = View.VISIBLE
                    gift_cancel_tip.visibility = View.VISIBLE
                    layout_price.visibility = View.GONE
                    if (myOrder.exp_date.isNullOrEmpty()) {
                        gift_time_layout.visibility = View.GONE
                    } else {
                        gift_time_layout.visibility = View.VISIBLE
                        order_time_text.text = myOrder.exp_date
                    }
                } else {
                    order_status_text.text = getString(R.string.label_receive)
                    order_status_text.setTextColor(
                        ResourcesCompat.getColor(
                            resources, R.color.normal_text_color, theme
                        )
                    )
                    receive_btn.visibility = View.GONE
                    look_pwd_btn.visibility = View.VISIBLE
                    layout_price.visibility = View.GONE
                }

                // Both buttons open GiftVerifyActivity for the same order. The "type" extra tells
                // them apart: 0 for redeeming and 1 for viewing the password. receive_btn is
                // hidden once the card is received, so its listener can then no longer be reached.
                receive_btn.setOnClickListener {
                    MobclickAgent.onEvent(this, "gift_order_exchange")
                    startActivity(
                        Intent(
                            this,
                            GiftVerifyActivity::class.java
                        ).putExtra("type", 0).putExtra("order_no", order!!.order_no)
                    )
                }
                look_pwd_btn.setOnClickListener {
                    MobclickAgent.onEvent(this, "gift_order_check")
                    startActivity(
                        Intent(
                            this,
                            GiftVerifyActivity::class.java
                        ).putExtra("type", 1).putExtra("order_no", order!!.order_no)
                    )
                }
            }
            "4" -> {
                order_status_text.text = getString(R.string.label_canceled)
                order_status_text.setTextColor(
                    ResourcesCompat.getColor(
                        resources, R.color.gray_text_color, theme
                    )
                )
                layout_btn.visibility = View.GONE
                line.visibility = View.GONE
                layout_price.visibility = View.GONE

                if (myOrder.invoice.isEmpty()) {
                    layout_invoice.visibility = View.GONE
                    view_shadow.visibility = View.GONE
                    layout_shadow.visibility = View.GONE
                } else {
                    layout_invoice.visibility = View.VISIBLE
                    view_shadow.visibility = View.VISIBLE
                    layout_shadow.visibility = View.VISIBLE
                }
            }
            else -> {
                // Any status not matched above lands here and is displayed exactly like "4", as
                // canceled.
                order_status_text.text = getString(R.string.label_canceled)
                order_status_text.setTextColor(
                    ResourcesCompat.getColor(
                        resources, R.color.gray_text_color, theme
                    )
                )
                layout_btn.visibility = View.GONE
                line.visibility = View.GONE
                layout_price.visibility = View.GONE

                if (myOrder.invoice.isEmpty()) {
                    layout_invoice.visibility = View.GONE
                    view_shadow.visibility = View.GONE
                    layout_shadow.visibility = View.GONE
                } else {
                    layout_invoice.visibility = View.VISIBLE
                    view_shadow.visibility = View.VISIBLE
                    layout_shadow.visibility = View.VISIBLE
                }
            }
        }
        // Tapping the cancel tip opens the dialer with the hotline number from string resources
        // filled in. ACTION_DIAL only fills in the number and places no call.
        gift_cancel_tip.setOnClickListener {
            startActivity(Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse("tel:${getString(R.string.label_homeinn_tell)}")
            })
        }
        // The price extra is value times num: for example, a card value of 100 and a count of 3
        // gives 300. The invoice screen starts with request code 644. Coming back from it triggers
        // onResume, which reloads the order and so shows any new invoice.
        layout_invoice.setOnClickListener {
            MobclickAgent.onEvent(this, "gift_order_invoice")
            startActivityForResult(
                Intent(
                    this,
                    GiftInvoiceActivity::class.java
                ).putExtra("order_no", order!!.order_no)
                    .putExtra("price", order!!.value * order!!.num),
                644
            )

        }
        price_detail_tag.visibility = View.GONE
        layout_answer.setOnClickListener {
            // 跳转到礼品卡常见问题h5
            MobclickAgent.onEvent(this, "gift_question", HashMap<String, String>().apply {
                this["type"] = "main"
            })
            // Opens the gift card FAQ page in the in-app web view. The URL is the service base URL
            // plus a fixed path, and show_more is set to false.
            startActivity(Intent(this, WebViewActivity::class.java).apply {
                putExtra("web_title", getString(R.string.text_normal_problem))
                putExtra(
                    "url_data",
                    ServiceFactory.appBaseUrl + "/api/v4/static_pages/gift_answer"
                )
                putExtra("show_more", false)
            })
        }
    }
}
