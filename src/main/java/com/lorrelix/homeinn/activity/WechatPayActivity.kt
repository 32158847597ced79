/*
 * Pays an Order2 through the WeChat SDK. onCreate checks that WeChat is installed and recent
 * enough, then posts the order code, pending amount, channel and auth token to the order service.
 * The returned prepay fields go to sendPayRequest, which sends a PayReq. The outcome is read later
 * from the application's notifyCount in onResume. Every failure path shows a message on
 * loadingDialog and finishes the activity once the message is dismissed.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.app.HomeInnApplication
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.Order2
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WechatPayActivity : Activity() {
    private lateinit var order: Order2
    /**
     * Passed on to PaySuccessActivity. It stays 0 until the prepay response arrives.
     */
    private var price: Int = 0
    private lateinit var wxApi: IWXAPI
    private lateinit var appId: String

    private lateinit var loadingDialog: ToastDialog

    companion object {
        private var partnerId = "YOUR_WECHAT_PARTNER_ID"

        /**
         * This is static but reads appId, wxApi and loadingDialog from the given activity, so it
         * may only run after onCreate has set all three in its checked branch.
         */
        fun sendPayRequest(activity: WechatPayActivity, payOrder: ApiResponse.PayOrder) {
            val request = PayReq()
            request.appId = activity.appId
            request.partnerId = partnerId
            request.prepayId = payOrder.prepay_id
            request.nonceStr = payOrder.nonce_str
            request.timeStamp = payOrder.time_stamp
            request.packageValue = payOrder.pack
            request.sign = payOrder.sign
            request.extData = "app data"
            // If sendReq reports failure, the user is warned and the activity closes.
            if (!activity.wxApi.sendReq(request)) {
                activity.loadingDialog.showMessageRes(R.string.warning_alipay_failed, unit = {
                    activity.finish()
                })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // notifyCount holds a string resource id on the application. While it is null, a resume
        // does nothing.
        if ((application as HomeInnApplication).notifyCount != null) {
            loadingDialog.showMessageRes((application as HomeInnApplication).notifyCount!!, unit = {
                if ((application as HomeInnApplication).notifyCount == R.string.pay_ok_text) {
                    val map = HashMap<String, String>()
                    map["redirect_type"] = "wechat"
                    MobclickAgent.onEvent(this, "pay_success", map)
                    var intent = Intent(this, PaySuccessActivity::class.java)
                    var bundle = Bundle()
                    bundle.putSerializable("order_code", order.order_code)
                    intent.putExtras(bundle)
                    intent.putExtra("price", price.toString())
                    startActivity(intent)
                }
                (application as HomeInnApplication).notifyCount = null
                finish()
            })
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getSerializableExtra("order_item") == null) {
            finish()
            return
        }
        order = intent.getSerializableExtra("order_item") as Order2
        wxApi = WXAPIFactory.createWXAPI(this, HotelUtils.getMetaData(this, "WECHAT_KEY"))
        loadingDialog = ToastDialog(this)
        setContentView(R.layout.activity_wechat_pay)
        if (!wxApi.isWXAppInstalled) {
            loadingDialog.showMessage("您还未安装微信,无法完成支付,请先安装微信", unit = {
                finish()
            })
        } else if (wxApi.wxAppSupportAPI < 570425345) {
            // installed WeChat is too old to support payment
            loadingDialog.showMessage("您的微信暂不支持微信支付功能,请更新后重试", unit = {
                finish()
            })
        } else {
            // appId uses the same WECHAT_KEY metadata that wxApi was created with.
            appId = HotelUtils.getMetaData(this, "WECHAT_KEY")
            val map = HashMap<String, String>()
            val authToken = AppPreferences.getAuthToken()
            map["auth_token"] = authToken
            map["order_code"] = order.order_code
            // The amount requested is pay_info.pending_pay as a decimal string, so 258 is sent as
            // "258".
            map["price"] = order.pay_info.pending_pay.toString()
            map["channel_code"] = HotelUtils.getMetaData(this, "UMENG_CHANNEL")
            map["platform"] = "android"
            ServiceFactory.getOrderService().postWx(map).enqueue(object : Callback<ApiResponse<ApiResponse.PayOrder>> {
                override fun onResponse(call: Call<ApiResponse<ApiResponse.PayOrder>>, response: Response<ApiResponse<ApiResponse.PayOrder>>) {
                    if (response != null && response.isSuccessful) {
                        if (response.body()?.result_code == 0 && response.body()?.data != null) {
                            sendPayRequest(this@WechatPayActivity, response.body()?.data!!)
                            // This is set after the request is handed to WeChat. A response price
                            // of 0 with a pending_pay of 258 leaves price at 258 for onResume to
                            // pass on.
                            price = if (response.body()?.data!!.price > 0) response.body()?.data!!.price else order.pay_info.pending_pay
                            return
                        }
                        // Reached when result_code is not 0 or data is missing. The server's
                        // result text is shown before the activity closes.
                        loadingDialog.showMessage(response.body()?.result, unit = {
                            finish()
                        })
                    } else {
                        loadingDialog.showMessageRes(R.string.warning_alipay_failed, unit = {
                            finish()
                        })
                    }
                }

                // A network or conversion failure gets the same warning as an unsuccessful HTTP
                // status.
                override fun onFailure(call: Call<ApiResponse<ApiResponse.PayOrder>>, t: Throwable?) {
                    loadingDialog.showMessageRes(R.string.warning_alipay_failed, unit = {
                        finish()
                    })
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate returns before loadingDialog is assigned when order_item is missing, so the
        // dialog is dismissed only if it was set.
        if (::loadingDialog.isInitialized) {
            loadingDialog.dismiss()
        }
    }
}
