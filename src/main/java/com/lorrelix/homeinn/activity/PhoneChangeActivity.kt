/*
 * Lets a signed-in user replace their phone number by entering a new number, requesting a
 * verification code for it and then submitting the number with the code. A successful code request
 * starts a one-second Handler loop that keeps the code button disabled and shows the seconds left.
 * Two text watchers keep the phoneValid and codeValid flags, and the next button is enabled only
 * while both are true. A successful change sets resultChanged, clears the stored user through
 * AppPreferences and goes back, and onBackPressed then reports RESULT_OK to the caller. Each
 * network callback dismisses the progress dialog before doing anything else.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.AppPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Views are looked up by id on every use rather than cached, so every callback works against the
 * current content view.
 */
class PhoneChangeActivity : BaseActivity() {

    private lateinit var toast: ToastDialog
    private lateinit var progressDialog: ProgressDialog
    private lateinit var userApi: UserAPIService
    private lateinit var shared: SharedPreferences
    /**
     * Only the text watchers write these two flags, and both watchers recompute the next button's
     * enabled state from the pair.
     */
    private var phoneValid = false
    private var codeValid = false
    /**
     * Set only after a successful change; onBackPressed turns it into RESULT_OK.
     */
    private var resultChanged = false
    /**
     * Holds the seconds left in the code countdown and is -1 before any code has been sent. Each
     * tick shows the current value and then decrements it, so a start of 60 shows 60 down to 1,
     * and the button is re-enabled on the tick that finds 0, about 60 seconds later.
     */
    private var countdown = -1

    // Ticks once per second, updating the code button until the countdown reaches zero
    private inner class CountdownHandler : Handler() {
        override fun handleMessage(msg: Message) {
            val what = msg.what
            if (what == HANDLER_COUNTDOWN) {
                if (countdown == 0) {
                    findViewById<TextView>(R.id.code_btn)?.isEnabled = true
                    findViewById<TextView>(R.id.code_btn)?.text = getString(R.string.label_get_new_code)
                } else {
                    findViewById<TextView>(R.id.code_btn)?.isEnabled = false
                    findViewById<TextView>(R.id.code_btn)?.text = getString(R.string.valid_wait_format,countdown)
                    // A new Message is built for every tick because the one being handled goes
                    // back to the looper once handleMessage returns.
                    val m = Message()
                    m.what = HANDLER_COUNTDOWN
                    countdown--
                    sendMessageDelayed(m, 1000L)
                }
            }
        }
    }
    private val countdownHandler = CountdownHandler()

    /**
     * Only an HTTP success whose body has result_code 0 starts the countdown. Any other outcome
     * shows the server text or a no-response message and puts the button back to its first label,
     * enabled.
     */
    private inner class CodeCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                val bf = response.body()
                if (bf != null && bf.result_code == 0) {
                    toast.showMessageRes(R.string.warning_get_code_success)
                    startCountdown()
                } else {
                    toast.showMessage(response.body()?.result)
                    findViewById<TextView>(R.id.code_btn)?.isEnabled = true
                    findViewById<TextView>(R.id.code_btn)?.text = getString(R.string.label_get_code)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
                findViewById<TextView>(R.id.code_btn)?.isEnabled = true
                findViewById<TextView>(R.id.code_btn)?.text = getString(R.string.label_get_code)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
            findViewById<TextView>(R.id.code_btn)?.isEnabled = true
            findViewById<TextView>(R.id.code_btn)?.text = getString(R.string.label_get_code)
        }
    }
    private val codeCallback = CodeCallback()

    /**
     * On any outcome other than success, the code button is restored only when no countdown tick
     * is pending, so a running countdown keeps control of the button.
     */
    private inner class ChangePhoneCallback : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                val bf = response.body()
                if (bf?.result_code == 0) {
                    toast.showMessage(response.body()?.result) {
                        // The flag is set before onBackPressed runs, so RESULT_OK is already
                        // chosen when the activity goes back; all three steps are passed to
                        // showMessage as a block instead of running here.
                        markResultChanged()
                        AppPreferences.clearUser(this@PhoneChangeActivity)
                        onBackPressed()
                    }
                } else {
                    toast.showMessage(response.body()?.result)
                    if (!countdownHandler.hasMessages(HANDLER_COUNTDOWN)) {
                        findViewById<TextView>(R.id.code_btn)?.isEnabled = true
                        findViewById<TextView>(R.id.code_btn)?.text = getString(R.string.label_get_code)
                    }
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
                if (!countdownHandler.hasMessages(HANDLER_COUNTDOWN)) {
                    findViewById<TextView>(R.id.code_btn)?.isEnabled = true
                    findViewById<TextView>(R.id.code_btn)?.text = getString(R.string.label_get_code)
                }
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
            if (!countdownHandler.hasMessages(HANDLER_COUNTDOWN)) {
                findViewById<TextView>(R.id.code_btn)?.isEnabled = true
                findViewById<TextView>(R.id.code_btn)?.text = getString(R.string.label_get_code)
            }
        }
    }
    private val changeCallback = ChangePhoneCallback()

    /**
     * Records the start time, resets the counter and sends the first tick with no delay, so the
     * button switches to the waiting label at once.
     */
    private fun startCountdown() {
        val m = Message()
        // commit writes the preference synchronously before the countdown begins.
        shared.edit().putLong(PREF_TIME_KEY, System.currentTimeMillis()).commit()
        m.what = HANDLER_COUNTDOWN
        countdown = COUNTDOWN_SECONDS
        countdownHandler.sendMessage(m)
    }

    private fun markResultChanged() {
        resultChanged = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toast = ToastDialog(this)
        progressDialog = ProgressDialog(this)
        userApi = ServiceFactory.getUserService()
        shared = getSharedPreferences("phone_change", Context.MODE_PRIVATE)
        setContentView(R.layout.activity_phone_change)
        // Checks the trimmed number first: it must have exactly 11 characters and start with "1",
        // and anything else only shows label_wrong_tel without calling the API.
        findViewById<TextView>(R.id.code_btn).setOnClickListener({
            val t = findViewById<EditText>(R.id.phone_input).text.toString()
            val trimmed = t.trim()
            if (trimmed != "" && trimmed.length == 11 && trimmed.startsWith("1")) {
                progressDialog.show()
                userApi.getChangeCode(AppPreferences.getAuthToken(), "3", trimmed).enqueue(codeCallback)
            } else {
                toast.showMessageRes(R.string.label_wrong_tel)
            }
        })
        findViewById<EditText>(R.id.phone_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isEmpty()) {
                    findViewById<ImageButton>(R.id.phone_del_btn).visibility = View.GONE
                } else {
                    findViewById<ImageButton>(R.id.phone_del_btn).visibility = View.VISIBLE
                }
                // Unlike the click handlers, this check runs on the untrimmed text, so a number
                // with a leading space leaves phoneValid false.
                phoneValid = (s != ""&&s.length == 11&&s.startsWith("1"))
                findViewById<Button>(R.id.next_btn).isEnabled = phoneValid && codeValid
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
        findViewById<ImageButton>(R.id.phone_del_btn).setOnClickListener {
            findViewById<EditText>(R.id.phone_input).setText("")
        }
        findViewById<EditText>(R.id.code_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isEmpty()) {
                    // INVISIBLE keeps the code delete button's layout space, while the phone
                    // delete button uses GONE. The button is also disabled so the hidden view
                    // ignores clicks.
                    findViewById<ImageButton>(R.id.code_del_btn).visibility = View.INVISIBLE
                    findViewById<ImageButton>(R.id.code_del_btn).isEnabled = false
                } else {
                    findViewById<ImageButton>(R.id.code_del_btn).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.code_del_btn).isEnabled = true
                }
                // Six or more characters enable the next button, while the submit handler accepts
                // exactly six after trimming, so a seven-character code enables the button but
                // then shows label_need_verify_code.
                codeValid = s.length >= 6
                findViewById<Button>(R.id.next_btn).isEnabled = phoneValid && codeValid
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
        findViewById<ImageButton>(R.id.code_del_btn).setOnClickListener {
            findViewById<EditText>(R.id.code_input).setText("")
        }
        // Logs the analytics event on every tap, even when validation then fails. It then checks
        // the phone again the same way as the code button before looking at the code.
        findViewById<Button>(R.id.next_btn).setOnClickListener({
            MobclickAgent.onEvent(this@PhoneChangeActivity, "change_phone_new_next")
            val tel = findViewById<EditText>(R.id.phone_input).text.toString().trim()
            val code = findViewById<EditText>(R.id.code_input).text.toString().trim()
            if (tel != "" && tel.length == 11 && tel.startsWith("1")) {
                if (code.length != 6) {
                    toast.showMessageRes(R.string.label_need_verify_code)
                } else {
                    progressDialog.show()
                    userApi.changePhone(AppPreferences.getAuthToken(), code, tel).enqueue(changeCallback)
                }
            } else {
                toast.showMessageRes(R.string.label_wrong_tel)
            }
        })
    }

    /**
     * setResult must come before super.onBackPressed, because the result is attached while the
     * activity finishes.
     */
    override fun onBackPressed() {
        if (resultChanged) {
            setResult(Activity.RESULT_OK)
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending countdown message, so no tick can reach the views
        // after the activity is destroyed.
        countdownHandler.removeCallbacksAndMessages(null)
        toast.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // The onResume and onPause calls to MobclickAgent are paired so the analytics library can
        // measure time spent on this screen.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    companion object {
        /**
         * The single message code used for countdown ticks, which ChangePhoneCallback also passes
         * to hasMessages to detect a running countdown.
         */
        private const val HANDLER_COUNTDOWN = 1
        private var COUNTDOWN_SECONDS = 60
        private var PREF_TIME_KEY = "phone_change_time"
    }
}
