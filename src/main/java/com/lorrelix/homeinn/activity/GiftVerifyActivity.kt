/*
 * Lets the user request a verification code, throttles further requests with a 60-second countdown
 * and checks the code they type. A code is requested once when the screen opens and again from the
 * get-code button; both results go through sendCodeCallback. Each successful send stores its time
 * in the "verify" preferences, and onResume uses that time to resume the countdown after a pause.
 * A correct code opens GiftCardListActivity with the order number and type, then this screen
 * closes.
 */
package com.lorrelix.homeinn.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftVerifyActivity : BaseActivity() {

    private lateinit var toast: ToastDialog
    private lateinit var userApi: UserAPIService
    private lateinit var getCodeBtn: Button

    private lateinit var progressDialog: ProgressDialog
    private lateinit var sharedPrefs:SharedPreferences

    /**
     * Seconds left before another code may be requested; the handler lowers it once per tick, and
     * -1 means no countdown has been started in this instance.
     */
    private var countdown = -1
    /**
     * Taken from the "type" extra; 0 selects the gift-card-receive title, and the value is sent
     * with both API calls and passed on to the next screen.
     */
    private var type = 0
    private var orderNo = ""

    companion object {
        /**
         * Length of the wait between code requests, in seconds.
         */
        private var countdownTotal = 60
        /**
         * Preference key holding the time, in milliseconds, of the last successful send.
         */
        private var timeKey = "gift_verify_time"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_giftcard)
        getCodeBtn = findViewById(R.id.get_valid_btn)
        findViewById<TextView>(R.id.text_tip).text = HotelUtils.fromHtml(getString(R.string.contact_worker_tip))
        toast = ToastDialog(this)
        progressDialog = ProgressDialog(this)
        progressDialog.makeCancelable()
        userApi = ServiceFactory.getUserService()
        // Stored time outlives this activity, so a recreated screen can resume the wait.
        sharedPrefs = getSharedPreferences("verify", Context.MODE_PRIVATE)


        type =intent.getIntExtra("type",0)
        orderNo = intent.getStringExtra("order_no")

        findViewById<TextView>(R.id.phone_text).text = HotelUtils.maskRange(3, 8, AppPreferences.getUserData().phone)

        if (type==0){

            setTitleResource(R.string.title_gift_card_receive)
        }else{

            setTitleResource(R.string.title_look_pwd)
        }

        StringBuilder("phone=======").append(AppPreferences.getUserData().phone)
        findViewById<TextView>(R.id.text_tip).setOnClickListener{
            val intent = Intent(Intent.ACTION_DIAL)
            val data = Uri.parse("tel:${getString(R.string.label_homeinn_tell)}")
            intent.data = data
            startActivity(intent)
        }

        // Screen stays in the loading state until sendCodeCallback switches it to content.
        showState(STATE_LOADING)
        userApi.sendCode(AppPreferences.getAuthToken(),type).enqueue(sendCodeCallback)

        findViewById<Button>(R.id.yes_btn).setOnClickListener {

            progressDialog.show()
            // Sends the text exactly as typed; verifyCallback handles the outcome.
            userApi.verifyCode(AppPreferences.getAuthToken(),type,findViewById<EditText>(R.id.edit_code).text.toString()).enqueue(verifyCallback)
        }

        getCodeBtn.setOnClickListener {
            progressDialog.show()
            userApi.sendCode(AppPreferences.getAuthToken(),type).enqueue(sendCodeCallback)
        }
    }

    override fun onResume() {
        super.onResume()
        val now = System.currentTimeMillis()
        // Whole seconds since the stored send. When nothing is stored, the default 0 gives a very
        // large value, and a clock set back gives a negative value; both take the else branch.
        val timeCountdown = ((now - sharedPrefs.getLong(timeKey, 0)) / 1000).toInt()
        // A send 0 to 59 seconds ago resumes the wait with the seconds left. For example, 20
        // seconds elapsed gives a countdown of 40.
        if (timeCountdown >= 0 && timeCountdown <= 59) {
            countdown = countdownTotal - timeCountdown
            // Starts ticking at once instead of waiting a second.
            countdownHandler.sendEmptyMessage(1)
        } else {
            getCodeBtn.isEnabled = true
            if (countdown == -1) {
                getCodeBtn.setText(R.string.label_get_new_code)
            } else {
                getCodeBtn.setText(R.string.label_get_new_code)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops ticks while paused; onResume rebuilds the count from the stored time, so the count
        // follows the wall clock.
        countdownHandler.removeMessages(1)
    }
    override fun onDestroy() {
        super.onDestroy()
        // Push the stored send time back a full minute so no countdown is resumed next time
        sharedPrefs.edit().putLong(timeKey,  System.currentTimeMillis()-60000).commit()
        toast.dismiss()
        progressDialog.dismiss()
    }

    // Ticks once a second, showing the seconds left before a new code can be requested
    private val countdownHandler = object : Handler() {
        // A tick with a count above 0 disables the button, shows the count, lowers it and queues
        // the next tick a second later. At 0 it enables the button again. Starting from 60, it
        // shows 60 down to 1 and then enables the button.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                if (countdown == 0) {
                    getCodeBtn.isEnabled = true
                    getCodeBtn.text = getString(R.string.label_get_new_code)
                } else {
                    getCodeBtn.isEnabled = false
                    getCodeBtn.text = getString(R.string.valid_wait_format, countdown)
                    val message = Message()
                    message.what = 1
                    countdown--
                    sendMessageDelayed(message, 1000)
                }
            }
        }
    }

    /**
     * Saves the send time before ticking so onResume can pick up the remaining seconds. It is
     * called only after a send that returns result_code 0.
     */
    private fun startCountdown() {
        val message = Message()
        sharedPrefs.edit().putLong(timeKey, System.currentTimeMillis()).commit()
        message.what = 1
        countdown = countdownTotal
        countdownHandler.sendMessage(message)
    }

    /**
     * A non-zero result_code shows the server's result text and leaves the button as it is. An
     * HTTP error or a failed call enables the button again so the user can retry.
     */
    private val sendCodeCallback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            showState(STATE_CONTENT)
            progressDialog.dismiss()
            if (response.isSuccessful) {
                if (response.body()!!.result_code == 0) {
                    startCountdown()
                } else {
                    toast.showMessage(response.body()?.result)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
                getCodeBtn.isEnabled = true
                getCodeBtn.text = getString(R.string.label_get_new_code)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            showState(STATE_CONTENT)
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
            getCodeBtn.isEnabled = true
            getCodeBtn.text = getString(R.string.label_get_new_code)
        }
    }

    /**
     * Failures and non-zero result codes show a message and keep the user on this screen to retry.
     */
    private val verifyCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            progressDialog.dismiss()
            if (response.isSuccessful) {
                if (response.body()!!.result_code == 0) {

                    startActivity(Intent(this@GiftVerifyActivity,GiftCardListActivity::class.java).putExtra("order_no",orderNo).putExtra("type",type))
                    // Closes this screen so Back does not return to code entry.
                    finish()

                } else {
                    toast.showMessage(response.body()?.result)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }
    }

}
