/*
 * Lets the user submit a 6- or 8-character activation code through UserAPIService.postActivation
 * and reports the server's answer. The click listener in onCreate validates and splits the code,
 * switches to the loading state and enqueues the request with ActivationCallback. The callback
 * restores the content state before branching on result_code. A result_code of 0 either opens
 * actDialog, whose second button starts WebViewActivity with the returned android_url, or shows a
 * success toast. onCreate must run before any reply arrives, because it initialises userApi, toast
 * and actDialog.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.UrlContent
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import com.lorrelix.homeinn.util.AppPreferences.markPoneActivityShown
import com.lorrelix.homeinn.util.HotelUtils as Utils
import kotlinx.android.synthetic.main.activity_activation_input.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivationInputActivity : BaseActivity() {
    /**
     * Set to the first six characters of each accepted code; codeSuffix gets characters 7–8, or
     * stays empty for a six-character code.
     */
    private var codePrefix = ""
    private var codeSuffix = ""

    private var code: String? = null
    private lateinit var userApi: UserAPIService
    private lateinit var toast: ToastDialog
    private lateinit var actDialog: HomeInnAlertDialog


    inner class ActivationCallback : Callback<ApiResponse<UrlContent>> {
        override fun onResponse(call: Call<ApiResponse<UrlContent>>, response: Response<ApiResponse<UrlContent>>) {
            // Runs first in both handlers, so the loading state set by the click listener is
            // cleared whatever the outcome.
            showState(STATE_CONTENT)
            if (response.isSuccessful) {
                // The body is read with safe calls, so a successful response with a null body
                // matches no branch and shows nothing.
                if (response.body()?.result_code == 0) {
                    markPoneActivityShown()
                    val urlContent = response.body()?.data
                    if (urlContent != null && !urlContent.android_url.isNullOrEmpty()) {
                        val url = urlContent.android_url
                        // The single actDialog built in onCreate is reused; each reply replaces
                        // its content and its second button action.
                        actDialog.setContent(urlContent.content)
                                .setSecondButton(R.string.label_yes) {
                                    val intent = Intent(this@ActivationInputActivity,
                                            WebViewActivity::class.java)
                                    intent.putExtra("web_title",
                                            getString(R.string.title_event_detail))
                                    intent.putExtra("url_data", url)
                                    intent.putExtra("need_token", true)
                                    startActivity(intent)
                                    actDialog.dismiss()

                                }
                        actDialog.show()
                    } else {
                        toast.showMessageRes(R.string.label_activation_success)
                    }
                } else if (response.body()?.result_code == 1){
                    toast.showMessageRes(R.string.label_activation_over)
                    markPoneActivityShown()
                } else if (!response.body()?.result.isNullOrEmpty()) {
                    toast.showMessage(response.body()?.result)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<UrlContent>>, t: Throwable) {
            showState(STATE_CONTENT)
            toast.showMessageRes(R.string.label_api_no_response)
        }
    }

    private val callback = ActivationCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_input)
        userApi = ServiceFactory.getUserService()
        toast = ToastDialog(this)
        code_btn.setOnClickListener {
            MobclickAgent.onEvent(this, "activation_confirm")
            val temp = code_input.text.toString()
            // Strips leading and trailing characters up to and including space, e.g. " 12345678\n"
            // becomes "12345678", giving prefix "123456" and suffix "78".
            code = temp.trim { it <= ' ' }
            // Any other length clears the input and returns before any request is sent.
            if (code!!.length != 8 && code!!.length != 6) {
                toast.showMessageRes(R.string.warning_right_input)
                code = ""
                code_input.setText("")
                return@setOnClickListener
            }
            if (code!!.length == 6) {
                codePrefix = code!!.substring(0, 6)
                codeSuffix = ""
            } else {
                codePrefix = code!!.substring(0, 6)
                codeSuffix = code!!.substring(6, 8)
            }
            showState(STATE_LOADING)
            val utdid = Utils.getUtdid(this)
            // The suffix is passed before the prefix, and the value from Utils.getUtdid goes
            // through Utils.rsaEncrypt first.
            userApi.postActivation(
                    Utils.rsaEncrypt(utdid),
                    codeSuffix,
                    codePrefix,
                    PreferenceManager.getAuthToken(),
                    "android").enqueue(callback)
            // The input is cleared right after enqueuing, without waiting for the reply.
            code = ""
            code_input.setText("")
        }

        code_input.setOnTouchListener { _, _ ->
            MobclickAgent.onEvent(this, "activation_input")
            // Returning false leaves the touch to be handled normally, so the analytics event does
            // not block editing.
            false
        }

        actDialog = HomeInnAlertDialog(this).setFirstButton(R.string.label_cancel) {
            actDialog.dismiss()
        }.cancelable(false)
        showState(STATE_CONTENT)
    }

    companion object {

        /**
         * Page name used by the onPageStart and onPageEnd calls in onResume and onPause.
         */
        private val logTag = "ActivationInputActivity"
    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(logTag)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(logTag)
    }
}
