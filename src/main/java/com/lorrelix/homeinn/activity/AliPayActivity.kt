/*
 * Runs an Alipay payment for the order passed in the intent. It asks the order service for signed
 * payment data, hands that data to PayHelper, and reports the outcome that comes back through
 * PayResultHandler. Control flows onCreate → postAli → PayCallback → PayHelper.pay →
 * PayResultHandler. Each failure or end path shows a toast whose dismissal finishes the activity.
 * Both inner classes read the order and toast fields, so onCreate must set them before the request
 * is sent.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.alipay.PayHelper
import com.alipay.Result
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Order2
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AliPayActivity : Activity() {

    private lateinit var toast: ToastDialog
    private val resultHandler = PayResultHandler()
    private lateinit var order: Order2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a serializable order under "order_item" the activity finishes and returns before
        // toast is assigned, which is why onDestroy checks that it is initialized.
        this.order = intent.getSerializableExtra("order_item") as Order2? ?: kotlin.run {
            finish()
            return
        }
        toast = ToastDialog(this)
        setContentView(R.layout.activity_alipay)
        val params = HashMap<String, String>()
        params.put("auth_token", AppPreferences.getAuthToken())
        params.put("order_code", order.order_code)
        params.put("price", order.pay_info.pending_pay.toString())
        params.put("channel_code", HotelUtils.getMetaData(this, "UMENG_CHANNEL"))
        params.put("platform", "android")
        // The request is sent only when the Alipay app is present; otherwise a warning is shown
        // and the activity closes once it is dismissed.
        if (HotelUtils.isAlipayInstalled(this)) {
            ServiceFactory.getOrderService().postAli(params).enqueue(PayCallback())
        } else {
            toast.showMessageRes(R.string.warning_install_alipay) { finish() }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::toast.isInitialized) {
            toast.dismiss()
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

    /**
     * Expects the Alipay outcome as a String in msg.obj with what set to 1; any other what code
     * falls through to showing that raw text.
     */
    inner class PayResultHandler : Handler() {
        override fun handleMessage(msg: Message) {
            var text: String
            try {
                text = msg.obj as String
                when (msg.what) {
                    1 -> {
                        val result = Result(text)
                        val resultStatus = result.resultByStatus
                        val statusCode = result.resultStatus
                        // Either the parsed status text or status code "9000" counts as success;
                        // for example, code "9000" with an empty status text still opens
                        // PaySuccessActivity with the order code.
                        if (resultStatus == "支付成功" || statusCode == "9000") {
                            toast.showMessage("支付成功") {
                                val params = HashMap<String, String>()
                                params.put("redirect_type", "ali")
                                MobclickAgent.onEvent(this@AliPayActivity, "pay_success", params)
                                startActivity(Intent(this@AliPayActivity, PaySuccessActivity::class.java).putExtra("order_code", order.order_code))
                                finish()
                            }
                            return
                        }
                        // A non-success result with an empty status text closes the activity
                        // without any message.
                        if (resultStatus.isNullOrEmpty()) {
                            finish()
                            return
                        }
                        toast.showMessage(resultStatus) {
                            finish()
                        }
                        return
                    }
                    else -> super.handleMessage(msg)
                }
            } catch (e: Exception) {
                // If obj is not a String, or Result throws while parsing, the generic error label
                // is shown instead.
                text = getString(R.string.label_ali_pay_error)
            }

            toast.showMessage(text) {
                finish()
            }

        }

    }

    inner class PayCallback : Callback<ApiResponse<ApiResponse.PriceSign>> {
        override fun onFailure(call: Call<ApiResponse<ApiResponse.PriceSign>>?, t: Throwable?) {
            toast.showMessageRes(R.string.warning_alipay_failed) { finish() }
        }

        override fun onResponse(call: Call<ApiResponse<ApiResponse.PriceSign>>?, response: Response<ApiResponse<ApiResponse.PriceSign>>?) {
            if (response != null && response.isSuccessful) {
                // Payment starts only when result_code is 0, result is non-empty and data is
                // present; result itself is the string handed to PayHelper. Otherwise result is
                // shown as the server's message.
                if (response.body()?.result_code == 0
                        && !response.body()?.result.isNullOrEmpty()
                        && response.body()?.data != null) {
                    PayHelper.pay(this@AliPayActivity, response.body()?.result, resultHandler)
                    return
                }
                toast.showMessage(response.body()?.result) {
                    finish()
                }
            } else {
                toast.showMessageRes(R.string.warning_alipay_failed) { finish() }
            }
        }

    }

}
