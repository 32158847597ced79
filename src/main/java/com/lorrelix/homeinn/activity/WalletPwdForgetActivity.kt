/*
 * Runs a wallet password reset screen: the user enters an identity number and an 11-digit phone,
 * requests a verification code, types it in, and has it checked before WalletPwdSettingActivity
 * opens. A code request goes through getWalletPwdCode to ResetCallback, which on success calls
 * startCountdown. That stores the send time in the "wallet" preferences and starts
 * CountdownHandler, which rewrites the request button once per second. onResume reads the stored
 * send time, so a countdown carries on after the screen is recreated. Code checking goes through
 * validWalletPwdCode to CodeCallback. When the settings screen returns RESULT_OK, this screen
 * passes it on and finishes.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager

import kotlinx.android.synthetic.main.activity_wallet_pwd_rest.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletPwdForgetActivity : BaseActivity() {

    private val countdownHandler: Handler = CountdownHandler()
    /**
     * Stays -1 until a countdown starts in this instance and is 0 after one ends, so onResume can
     * choose between the "get code" and "get new code" labels.
     */
    private var secondsLeft: Int = -1

    private lateinit var toast: ToastDialog

    private lateinit var progressDialog: ProgressDialog

    private val resetCallback = ResetCallback()

    private val codeCallback = CodeCallback()

    // Ticks once per second until the code can be requested again
    private inner class CountdownHandler : Handler() {

        // Each tick shows the current secondsLeft, decrements it and reposts itself one second
        // later. Starting from 60, the button shows 60 down to 1 and is re-enabled on the tick 60
        // seconds after the first.
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                if (secondsLeft == 0) {
                    get_valid_btn.isEnabled = true
                    get_valid_btn.text = getString(R.string.label_get_new_code)
                } else {
                    get_valid_btn.isEnabled = false
                    get_valid_btn.text = getString(R.string.valid_wait_format, secondsLeft)
                    val message = Message()
                    message.what = 1
                    secondsLeft -= 1
                    sendMessageDelayed(message, 1_000L)
                }
            }
        }
    }

    private fun startCountdown() {
        val message = Message()
        // The send time is written synchronously with commit() so that onResume can work out the
        // remaining seconds.
        prefs.edit().putLong(sendTimeKey, System.currentTimeMillis()).commit()
        message.what = 1
        secondsLeft = countdownSeconds
        countdownHandler.sendMessage(message)
    }

    /**
     * Handles the code-request reply. Only result_code 0 starts the countdown. Every other outcome
     * restores the button to "get code" so the user can retry.
     */
    private inner class ResetCallback : Callback<ApiResponse<Any>> {

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
            get_valid_btn?.isEnabled = true
            get_valid_btn?.text = getString(R.string.label_get_code)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {

            progressDialog.dismiss()

            if (response?.isSuccessful == true) {
                if (response.body()?.result_code == 0) {
                    toast.showMessage(response.body()?.result)
                    startCountdown()
                } else {
                    toast.showMessage(response.body()?.result)
                    get_valid_btn?.isEnabled = true
                    get_valid_btn?.text = getString(R.string.label_get_code)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
                get_valid_btn?.isEnabled = true
                get_valid_btn?.text = getString(R.string.label_get_code)
            }
        }
    }
    /**
     * Handles the code-check reply. On result_code 0 the next screen opens only from the toast's
     * completion block.
     */
    private inner class CodeCallback : Callback<ApiResponse<Any>> {

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>?) {

            progressDialog.dismiss()

            if (response?.isSuccessful == true) {
                if (response.body()?.result_code == 0) {
                    toast.showMessage(response.body()?.result) {
                        // The identity number is read again from the field at this moment, not
                        // taken from the earlier code request.
                        val id = ctf_input.text.toString().trim()
                        val code = code_input.text.toString().trim()
                        val intent = Intent(this@WalletPwdForgetActivity, WalletPwdSettingActivity::class.java)
                        intent.putExtra("type", 1)
                        intent.putExtra("ctf_id", id)
                        intent.putExtra("change_code", code)
                        // Request code 514 is the one onActivityResult matches.
                        startActivityForResult(intent, 514)
                    }
                } else {
                    toast.showMessage(response.body()?.result)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }
    }

    private lateinit var userApi: UserAPIService

    private lateinit var prefs: SharedPreferences

    companion object {

        /**
         * Key for the last send time, in milliseconds, in the private "wallet" preferences.
         */
        private var sendTimeKey: String = "wallet_pwd_time"

        /**
         * Length of the countdown in seconds. onResume's check against 60 is written as a separate
         * literal.
         */
        private var countdownSeconds = 60
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_pwd_rest)

        userApi = ServiceFactory.getUserService()
        progressDialog = ProgressDialog(this)
        progressDialog.makeCancelable()
        toast = ToastDialog(this)
        prefs = getSharedPreferences("wallet", Context.MODE_PRIVATE)

        // Shows the clear button only while the field has text. The same pattern is used for the
        // phone and code fields.
        ctf_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    ctf_del_btn.visibility = View.GONE
                } else {
                    ctf_del_btn.visibility = View.VISIBLE
                }
            }
        })

        ctf_del_btn.setOnClickListener {
            ctf_input.setText("")
        }

        phone_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    phone_del_btn.visibility = View.GONE
                } else {
                    phone_del_btn.visibility = View.VISIBLE
                }
            }
        })

        phone_del_btn.setOnClickListener {
            phone_input.setText("")
        }

        code_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Enables Next whenever the raw text is non-empty. Because this check does not trim,
            // input of only spaces still enables it.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    next_btn.isEnabled = false
                    code_del_btn.visibility = View.GONE
                } else {
                    next_btn.isEnabled = true
                    code_del_btn.visibility = View.VISIBLE
                }
            }

        })

        code_del_btn.setOnClickListener {
            code_input.setText("")
        }

        get_valid_btn.setOnClickListener {
            val id = ctf_input.text.toString().trim()
            val phone = phone_input.text.toString().trim()

            if (HotelUtils.isValidIdCard(id).not()) {
                toast.showMessageRes(R.string.label_wrong_ctf)
                return@setOnClickListener
            } else {
                // Accepts exactly 11 characters that begin with "1". For example, "12345678901"
                // passes, while "1234567890" fails on length.
                if (phone.length != 11 || !phone.startsWith("1", true)) {
                    toast.showMessageRes(R.string.label_wrong_tel)
                    return@setOnClickListener
                }
            }


            progressDialog.show()
            // The button is not disabled here; ResetCallback either starts the countdown, which
            // disables it, or resets it on failure.
            userApi.getWalletPwdCode(PreferenceManager.getAuthToken(), id, phone).enqueue(
                resetCallback
            )
        }

        tip_text.text = HotelUtils.fromHtml(getString(R.string.label_wallet_pwd_reset_tip))

        // Disabled at startup because the watcher only runs when the text changes.
        next_btn.isEnabled = false

        next_btn.setOnClickListener {

            val code = code_input.text.toString().trim()

            // Catches input such as "   ", which enables Next but trims to an empty code.
            if (code.isEmpty()) {
                toast.showMessageRes(R.string.label_login_need_code)
                return@setOnClickListener
            }

            progressDialog.show()
            userApi.validWalletPwdCode(PreferenceManager.getAuthToken(), code).enqueue(codeCallback)
        }

    }

    // Resumes a countdown still running from the last code request
    override fun onResume() {
        super.onResume()
        val now = System.currentTimeMillis()
        // Whole seconds since the last request. If no request was ever stored, the default of 0
        // makes the interval huge, so the else branch runs.
        val interval = (now - prefs.getLong(sendTimeKey, 0L)) / 1000L
        if (interval.toInt() < 60) {
            // For example, a request 15 seconds ago gives an interval of 15 and secondsLeft of 45.
            // Removing pending ticks first keeps two chains from running at once.
            secondsLeft = countdownSeconds - interval.toInt()
            countdownHandler.removeMessages(1)
            countdownHandler.sendEmptyMessage(1)
        } else {
            get_valid_btn.isEnabled = true
            // A secondsLeft of -1 means no countdown ran in this instance, so the first-time label
            // is used.
            if (secondsLeft == -1) {
                get_valid_btn.setText(R.string.label_get_code)
            } else {
                get_valid_btn.setText(R.string.label_get_new_code)
            }
        }
    }

    override fun onDestroy() {
        // Clears queued ticks so none runs against the views after the activity is destroyed.
        countdownHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the settings screen's success back to the caller and closes this reset step.
        if (requestCode == 514 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

}
