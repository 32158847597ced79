/*
 * Runs a credit identity check. It shows the name and a masked code taken from the launch intent,
 * then posts the name, price and auth token to the order API. When a response arrives, the input
 * layout is swapped for a result layout. The shared validCallback writes resultSuccess, which the
 * done button and onBackPressed read afterwards. After success the screen closes with RESULT_OK;
 * after failure the input layout is restored so the user can try again.
 */
package com.lorrelix.homeinn.alicredit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import com.lorrelix.homeinn.util.HotelUtils as Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AliCreditValidActivity : BaseActivity() {

    /**
     * Both are lateinit and set in onCreate before any request can be sent, so the callback can
     * use toast safely.
     */
    private lateinit var toast: ToastDialog
    private lateinit var orderApi: OrderAPIService
    private var userName: String? = null
    private var userCode: String? = null
    /**
     * Changed only by a server response. It stays false until a response with result_code 0
     * arrives.
     */
    private var resultSuccess = false

    /**
     * One callback object is reused for every verify request. Each outcome leaves the loading
     * state first.
     */
    private val validCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            showState(STATE_CONTENT)
            // A missing response or an HTTP error keeps the input layout and only shows a toast.
            // Only a successful HTTP response switches to the result layout.
            if (response != null && response.isSuccessful) {
                findViewById<LinearLayout>(R.id.valid_content_layout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.valid_result_layout).visibility = View.VISIBLE
                // A null body gives a null result_code, which is not 0, so it counts as failure.
                // For example, result_code 1 is a failure and shows the server's result text.
                resultSuccess = response.body()?.result_code == 0
                findViewById<TextView>(R.id.valid_result_text).text = if (resultSuccess) {
                    getString(R.string.label_credit_valid_success)
                } else {
                    // On failure the server's own message is shown. With a null body, the text is
                    // null.
                    response.body()?.result
                }

                setTitleResource(if (resultSuccess) R.string.label_credit_valid_suc
                else R.string.label_credit_valid_fail)
                findViewById<ImageView>(R.id.valid_result_icon).setImageResource(if (resultSuccess)
                    R.drawable.success_icon
                else
                    R.drawable.failed_icon)
                // After success the label is yes, and the button leaves the screen. After failure
                // it is back, and the button returns to the input layout.
                findViewById<Button>(R.id.btn_done)
                        .setText(if (resultSuccess)
                    R.string.label_yes
                else
                    R.string.label_back)
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        // A network failure leaves resultSuccess unchanged and keeps the current layout.
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showState(STATE_CONTENT)
            toast.showMessageRes(R.string.label_api_no_response)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ali_valid)
        toast = ToastDialog(this)
        orderApi = ServiceFactory.getOrderService()
        userCode = intent.getStringExtra("code")
        userName = intent.getStringExtra("name")

        setTitleResource(R.string.title_ali_valid)
        findViewById<LinearLayout>(R.id.valid_content_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.valid_result_layout).visibility = View.GONE
        showState(STATE_CONTENT)

        findViewById<Button>(R.id.btn_done).setOnClickListener {
            // After a failed or missing result, the input layout and original title are restored
            // so the check can be run again.
            if (resultSuccess) {
                onBackPressed()
            } else {
                findViewById<LinearLayout>(R.id.valid_content_layout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.valid_result_layout).visibility = View.GONE
                showState(STATE_CONTENT)
                setTitleResource(R.string.title_ali_valid)
            }
        }

        findViewById<TextView>(R.id.valid_name_text).text = userName
        // Without a code, the verify button is disabled and a prompt is shown. With a code, it is
        // displayed masked through Utils.maskRange(3, 15, ...).
        var validCodeString = if (userCode != null && userCode != "") {
            // Clearing the click listener makes the code text inert once a code is present.
            findViewById<TextView>(R.id.valid_code_text).setOnClickListener(null)
            findViewById<Button>(R.id.valid_btn).isEnabled = true
            Utils.maskRange(3, 15, userCode)
        } else {
            findViewById<Button>(R.id.valid_btn).isEnabled = false
            // Without a code, the prompt text takes the code's place.
            getString(R.string.label_complete_user_code)
        }

        findViewById<TextView>(R.id.valid_code_text).text = validCodeString

        findViewById<Button>(R.id.valid_btn).setOnClickListener {
            // The request goes out only when a code exists, yet the code itself is not sent. The
            // arguments are the name (empty if absent), the price extra (default 0), the stored
            // auth token and a platform string.
            if (userCode != null && userCode != "") {
                // Loading stays visible until validCallback switches back to content.
                showState(STATE_LOADING)
                orderApi.postValidAli(userName.orEmpty(),
                        intent.getIntExtra("price", 0),
                        PreferenceManager.getAuthToken(),
                        "android").enqueue(validCallback)
            }
        }
    }

    /**
     * No superclass call is made; finish() closes the screen directly. Without a successful check,
     * no result is set, so the caller receives RESULT_CANCELED.
     */
    override fun onBackPressed() {
        if (resultSuccess) {
            setResult(Activity.RESULT_OK, Intent())
        }
        finish()
    }
}
