/*
 * Confirms the signed-in user's current phone before changing it. The user requests an SMS code
 * for the stored phone, enters it, and the server checks it; on success PhoneChangeActivity is
 * opened. A 60-second resend countdown runs on countdownHandler and is driven by remainingSeconds.
 * The time of the last successful send is kept in the "phone_confirm" SharedPreferences, so
 * onResume can pick the countdown up again after the screen is left or recreated. Network replies
 * come back through sendCodeCallback and verifyCallback, which dismiss the progress dialog and
 * restore the button state. When the change screen returns RESULT_OK, this screen passes RESULT_OK
 * to its own caller and finishes.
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
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import kotlinx.android.synthetic.main.activity_phone_confirm.*
import retrofit2.Call
import retrofit2.Response
import java.util.HashMap

class PhoneConfirmActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var progressDialog: ProgressDialog
    private lateinit var toast: ToastDialog
    /**
     * Seconds left on the resend countdown. The value -1 means this instance has not started a
     * countdown yet, and onResume uses that to choose the "get code" label over the "get new code"
     * label.
     */
    private var remainingSeconds = -1
    private lateinit var shared: SharedPreferences

    companion object {
        private const val lastSendTimeKey = "phone_confirm_time"
        private const val countdownSeconds = 60
    }

    /**
     * Each message with what = 1 is one tick: it shows the current value, decrements it and
     * schedules the next tick one second later, until the value reaches 0 and the button is
     * re-enabled. Starting from 60, the button reads 60 at once, reads 1 after 59 s, and is
     * enabled again at 60 s.
     */
    private val countdownHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    if (remainingSeconds == 0) {
                        code_btn.isEnabled = true
                        code_btn.text = getString(R.string.label_get_new_code)
                    } else {
                        code_btn.isEnabled = false
                        code_btn.text = getString(R.string.valid_wait_format, remainingSeconds)
                        val nextMessage = Message()
                        nextMessage.what = 1
                        remainingSeconds--
                        sendMessageDelayed(nextMessage, 1000)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressDialog = ProgressDialog(this)
        toast = ToastDialog(this)
        userApi = ServiceFactory.getUserService()
        shared = getSharedPreferences("phone_confirm", Context.MODE_PRIVATE)

        setContentView(R.layout.activity_phone_confirm)

        next_btn.setOnClickListener {
            MobclickAgent.onEvent(this@PhoneConfirmActivity, "change_phone_confirm_next")
            val code = code_input.text.toString().trim()
            // The next button is enabled at six or more characters, but only a trimmed code of
            // exactly six characters is sent. Any other length gets a prompt instead.
            if (code.length == 6) {
                progressDialog.show()
                userApi.verifyChangeCode(PreferenceManager.getAuthToken(), code).enqueue(verifyCallback)
            } else {
                toast.showMessageRes(R.string.label_login_need_code)
            }
        }
        // Stays disabled until the text watcher sees at least six characters.
        next_btn.isEnabled = false

        code_btn.setOnClickListener {
            val phone = PreferenceManager.getUserData().phone
            // Accepts only an 11-character number that begins with "1". The button is disabled
            // before the request so a second tap cannot send again, and sendCodeCallback
            // re-enables it on every failure path.
            if (phone != ""
                    && phone.length == 11
                    && phone.startsWith("1")) {
                code_btn.isEnabled = false
                progressDialog.show()
                val dataMap = HashMap< String, String >()
                dataMap.put("phone", phone)
                userApi.getChangeCode(PreferenceManager.getAuthToken(), "2").enqueue(sendCodeCallback)
            } else {
                toast.showMessageRes(R.string.label_wrong_tel)
            }
        }

        code_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    code_del_btn.visibility = View.INVISIBLE
                    code_del_btn.isEnabled = false
                } else {
                    code_del_btn.visibility = View.VISIBLE
                    code_del_btn.isEnabled = true
                }
                next_btn.isEnabled = s.length >= 6
            }

        })

        code_del_btn.setOnClickListener {
            code_input.setText("")
        }

        connect_server_layout.setOnClickListener {
            MobclickAgent.onEvent(this@PhoneConfirmActivity, "change_phone_confirm_about")
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.label_user_server))
            intent.putExtra("need_token", true)
            intent.putExtra("url_data", "https://wkf.hotelgroup.example/os/web/chatV2/chat.html?sysNum=YOUR_SYS_NUM&sourceId=3&&auth_code=%1\$s&client_info=android")
            startActivity(intent)
        }
    }

    /**
     * Request code 233 is the one verifyCallback uses to open PhoneChangeActivity. A successful
     * change is passed back to this screen's caller and this screen closes, so the whole flow
     * unwinds.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 233 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private val sendCodeCallback = object : retrofit2.Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                // Only result_code 0 counts as sent, and it starts the countdown, which also
                // records the send time. Any other code, an HTTP error or a network failure shows
                // a message and puts the button back to its first-time label.
                if (response.body()?.result_code == 0) {
                    toast.showMessageRes(R.string.warning_get_code_success)
                    startCountdown()
                } else {
                    toast.showMessage(response.body()?.result)
                    code_btn?.isEnabled = true
                    code_btn?.text = getString(R.string.label_get_code)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
                code_btn?.isEnabled = true
                code_btn?.text = getString(R.string.label_get_code)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
            code_btn?.isEnabled = true
            code_btn?.text = getString(R.string.label_get_code)
        }

    }

    /**
     * Saves the send time before starting, so onResume can work out how much of the 60 seconds is
     * left. commit writes the value synchronously.
     */
    private fun startCountdown() {

        val msg = Message()
        shared.edit().putLong(lastSendTimeKey, System.currentTimeMillis()).commit()
        msg.what = 1
        remainingSeconds = countdownSeconds
        // only one countdown chain may run at a time
        countdownHandler.removeMessages(1)
        countdownHandler.sendMessage(msg)

    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        // Drops pending ticks so that none of them runs against this activity's views after it is
        // destroyed.
        countdownHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        val now = System.currentTimeMillis()
        val past = shared.getLong(lastSendTimeKey, 0L)
        // Whole seconds since the last successful send. With no saved time the default of 0 makes
        // this very large, so the else branch runs. Example: a send 25 s ago gives duration 25 and
        // a countdown that resumes from 35.
        val duration = ((now - past) / 1000).toInt()
        if (duration < 60) {
            remainingSeconds = countdownSeconds - duration
            // Same reason as in startCountdown: only one tick chain at a time.
            countdownHandler.removeMessages(1)
            countdownHandler.sendEmptyMessage(1)
        } else {
            code_btn.isEnabled = true
            if (remainingSeconds == -1) {
                code_btn.setText(R.string.label_get_code)
            } else {
                code_btn.setText(R.string.label_get_new_code)
            }

        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    private val verifyCallback = object : retrofit2.Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            t.toString()
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }

        // Only a body with result_code 0 lets the flow continue. The server's message is shown,
        // and the toast is given a block that opens PhoneChangeActivity with request code 233,
        // whose result onActivityResult handles. Every branch dismisses the progress dialog.
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
           if (response!=null && response.isSuccessful) {
               val resultCode  = response.body()
               if (resultCode != null && resultCode.result_code == 0) {
                   progressDialog.dismiss()
                   toast.showMessage(response.body()?.result!!, unit = {
                       startActivityForResult(Intent(this@PhoneConfirmActivity, PhoneChangeActivity::class.java), 233)
                   })
               } else {
                   progressDialog.dismiss()
                   toast.showMessage(response.body()?.result!!)
               }
           } else {
               progressDialog.dismiss()
               toast.showMessageRes(R.string.label_api_no_response)
           }
        }
    }

}
