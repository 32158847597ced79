/*
 * Pays an order's pending amount from the member's wallet with a password, then refreshes the
 * stored member record and moves to the success screen. onCreate reads the order from the intent,
 * fills the name, certificate code, balance and price from cached preferences, and wires the
 * confirm button. A confirm click posts the payment, and PayCallback chains a user-info request
 * only when the server returns result_code 0. UserInfoCallback merges the fresh member into
 * preferences and then shows the success toast. Both Call fields are kept so onDestroy can cancel
 * in-flight requests, and the failure handlers return early on cancellation.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.MotionEvent
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.Order2
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import kotlinx.android.synthetic.main.activity_homeinn_pay.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletPayActivity : BaseActivity() {
    private lateinit var progressDialog: ProgressDialog
    private lateinit var toast: ToastDialog
    private lateinit var orderApi: OrderAPIService
    private lateinit var userApi: UserAPIService
    private var order: Order2? = null
    /**
     * Copied from the order in onCreate; it is both the amount sent to the pay API and the price
     * handed to the success screen.
     */
    private var pendingPay: Int = 0
    /**
     * Reassigned on every confirm click, so onDestroy cancels only the latest request.
     */
    private var payCall: Call<ApiResponse<Any>>? = null
    private var userInfoCall: Call<ApiResponse<MemberInfo>>? = null

    /**
     * Each callback is created once per activity and reused for every enqueue.
     */
    private val userInfoCallback = UserInfoCallback(this)
    private val payCallback = PayCallback(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        progressDialog = ProgressDialog(this)
        toast = ToastDialog(this)

        // Without the extra, the layout is never set and the lateinit API fields stay
        // uninitialised, so only the toast runs and the screen finishes.
        order = intent.getSerializableExtra("order_item") as Order2?
        if (order != null) {
            setContentView(R.layout.activity_homeinn_pay)

            orderApi = ServiceFactory.getOrderService()
            userApi = ServiceFactory.getUserService()

            val userInfo = AppPreferences.getUserData()

            payment_user_name.text = userInfo.name
            val userCtfCode: String
            // An empty code shows a prompt in gray instead of a masked value.
            if (userInfo.ctf_code.isEmpty()) {
                userCtfCode = getString(R.string.label_complete_user_code)
                payment_user_ctf.setTextColor(ResourcesCompat.getColor(resources, R.color.gray_text_color, theme))
            } else {
                userCtfCode = HotelUtils.maskRange(3, 15, userInfo.ctf_code)
                payment_user_ctf.setTextColor(ResourcesCompat.getColor(resources, R.color.origin_text_color, theme))
            }
            payment_user_ctf.text = userCtfCode
            // The balance comes from cached preferences, so it reflects the last stored member
            // data, not a fresh server value.
            payment_user_balance.text = getString(R.string.price_format, userInfo.balance)

            pendingPay = order!!.pay_info.pending_pay
            payment_pay_price.text = getString(R.string.price_format, pendingPay)

            // The user captured here supplies the auth token sent with the payment.
            payment_confirm_btn.setOnClickListener(ConfirmClickListener(this, userInfo))
            payment_password.setOnTouchListener(PasswordTouchListener(this))
        } else {
            toast.showMessage("订单信息错误", unit = { finish() })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        payCall?.cancel()
        userInfoCall?.cancel()
        progressDialog.dismiss()
        toast.dismiss()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    private class PasswordTouchListener(val activity: WalletPayActivity) : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // Only the press is logged; returning false lets the password field still handle the
            // touch normally.
            if (event!!.action == MotionEvent.ACTION_DOWN) {
                MobclickAgent.onEvent(activity, "confirm_pay_input_pw")
            }
            return false
        }
    }

    private class ConfirmClickListener(val activity: WalletPayActivity, val user: MemberInfo) : View.OnClickListener {
        override fun onClick(v: View?) {
            MobclickAgent.onEvent(activity, "confirm_pay_confirm")
            val password = activity.payment_password.text.toString()

            // An empty password never reaches the API; only a warning is shown.
            if (password.isEmpty()) {
                activity.toast.showMessageRes(R.string.warning_need_wallet_password)
            } else {
                // The dialog stays up until a callback dismisses it, which blocks repeated
                // submissions while the request is pending.
                activity.progressDialog.show()

                activity.payCall = activity.orderApi.postHomeinnPay(activity.order!!.order_code, activity.order!!.hotel_code,
                        activity.pendingPay, password, user.auth_token)
                activity.payCall!!.enqueue(activity.payCallback)
            }
        }
    }

    private class PayCallback(val activity: WalletPayActivity) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {
            if (response != null && response.isSuccessful) {
                // On success the progress dialog is deliberately left open across the chained
                // user-info request, and UserInfoCallback dismisses it.
                if (response.body() != null && response.body()!!.result_code == 0) {
                    activity.userInfoCall = activity.userApi.getUserInfo(AppPreferences.getAuthToken())
                    activity.userInfoCall!!.enqueue(activity.userInfoCallback)
                } else {
                    activity.progressDialog.dismiss()
                    // Shows the server's own result text; it may be null when the body is missing.
                    activity.toast.showMessage(response.body()?.result)
                }
            } else {
                activity.progressDialog.dismiss()
                activity.toast.showMessage(activity.getString(R.string.label_api_no_response))
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable?) {
            // A cancel comes from onDestroy, so the destroyed activity's dialogs are left alone.
            if (call.isCanceled) return
            activity.progressDialog.dismiss()
            activity.toast.showMessage(activity.getString(R.string.label_api_no_response))
        }
    }

    private class UserInfoCallback(val activity: WalletPayActivity) : Callback<ApiResponse<MemberInfo>> {
        override fun onResponse(call: Call<ApiResponse<MemberInfo>>, response: Response<ApiResponse<MemberInfo>>?) {
            // Dismissed first because every outcome of this response ends in the success toast.
            activity.progressDialog.dismiss()
            if (response != null && response.isSuccessful && response.body()?.result_code == 0 && response.body()?.data != null) {
                val user = response.body()?.data
                val authToken = AppPreferences.getAuthToken()

                // If the refreshed member has no token, the stored one is copied in so the saved
                // record keeps its login.
                if (user != null && authToken != null && user.auth_token.isEmpty()) {
                    user.auth_token = authToken
                }

                // A member whose token is still empty is not saved, which leaves the previous
                // cached record in place.
                if (user != null && user.auth_token.isNotEmpty()) {
                    AppPreferences.setUserData(HotelUtils.copyMemberFields(AppPreferences.getUserData(), user, 0))
                }
            }
            // The success toast is shown even when the refresh response failed or carried no data,
            // because the payment had already been accepted.
            ToastDialog.run {
                // The callback runs when the toast closes. It logs the event, opens
                // PaySuccessActivity with the order code and the price as a string, and finishes
                // this screen.
                activity.toast.showMessage("支付成功", unit = {
                    MobclickAgent.onEvent(activity, "pay_success", hashMapOf("redirect_type" to "homeinn"))
                    val intent = Intent(activity, PaySuccessActivity::class.java)
                    intent.putExtra("order_code", activity.order!!.order_code)
                    intent.putExtra("price", activity.pendingPay.toString())
                    activity.startActivity(intent)
                    activity.finish()
                })
            }
        }

        /**
         * This repeats the success path of onResponse so a failed refresh still completes the
         * payment flow.
         */
        override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, t: Throwable?) {
            if (call?.isCanceled == true) return
            activity.progressDialog.dismiss()
            // The payment itself already succeeded; only refreshing the user info failed.
            activity.toast.showMessage("支付成功", unit = {
                MobclickAgent.onEvent(activity, "pay_success", hashMapOf("redirect_type" to "homeinn"))
                val intent = Intent(activity, PaySuccessActivity::class.java)
                intent.putExtra("order_code", activity.order!!.order_code)
                intent.putExtra("price", activity.pendingPay.toString())
                activity.startActivity(intent)
                activity.finish()
            })
        }
    }
}
