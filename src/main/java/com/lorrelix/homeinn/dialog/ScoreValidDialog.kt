/*
 * Lets the user request a verification code for the stored user phone number and passes the typed
 * code to a callback set with book. The code button calls getSendScoreCode; codeCallback restores
 * the button on any failure, or on result_code 0 calls startWait, which saves the request time in
 * the "submit" preferences and starts a one-second Handler countdown that keeps the button
 * disabled. onStart resumes a countdown from that saved time, and onStop cancels pending ticks.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Message
import android.text.Spanned
import android.view.View
import android.widget.TextView

import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.OrderAPIService
import com.lorrelix.homeinn.base.toast.BaseDialog
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.AppPreferences

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScoreValidDialog(context: Context, theme: Int = R.style.AppDialog_Trans) : BaseDialog(context, theme) {
    private var validView: View = inflater.inflate(R.layout.dialog_score_valid, null, false)
    private var toast: ToastDialog? = null
    private var progressDialog: ProgressDialog? = null
    private var orderApi: OrderAPIService? = null
    /**
     * -1 means no countdown has run in this instance; onStart uses it to choose between the
     * first-time label and the new-code label.
     */
    private var deltaTime: Int = -1

    private var selNum = 1
    private var book = { _: String -> }
    private var shared: SharedPreferences
    /**
     * Each message 1 shows the remaining seconds, decrements and reposts itself after 1000 ms.
     * Starting from 60, the button shows 60 down to 1, and the tick that finds 0 re-enables it
     * with the new-code label about 60 seconds later.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    if (deltaTime == 0) {
                        getCodeBtn.isEnabled = true
                        getCodeBtn.text = mContext.getString(R.string.label_get_new_code)
                    } else {
                        getCodeBtn.isEnabled = false
                        getCodeBtn.text = mContext.getString(R.string.valid_wait_format, deltaTime)
                        val tmp = Message()
                        tmp.what = 1
                        deltaTime--
                        this.sendMessageDelayed(tmp, 1000)
                    }
                }
            }
        }
    }
    private lateinit var getCodeBtn: TextView
    /**
     * Every path except a body with result_code 0 dismisses the progress dialog, shows a toast and
     * puts the button back in its enabled get-code state.
     */
    private val codeCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog?.dismiss()
            toast?.showMessageRes(R.string.label_api_no_response)
            getCodeBtn.isEnabled = true
            getCodeBtn.text = mContext.getString(R.string.label_get_code)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog?.dismiss()
            if (response != null && response.isSuccessful) {
                val bf1 = response.body()
                if (bf1 != null && bf1.result_code == 0) {
                    toast?.showMessageRes(R.string.warning_get_code_success)
                    startWait()
                } else {
                    toast?.showMessageRes(R.string.warning_get_code_failed)
                    getCodeBtn.isEnabled = true
                    getCodeBtn.text = mContext.getString(R.string.label_get_code)
                }
            } else {
                toast?.showMessageRes(R.string.label_api_no_response)
                getCodeBtn.isEnabled = true
                getCodeBtn.text = mContext.getString(R.string.label_get_code)
            }
        }

    }

    fun book(lis: (String) -> Unit = {}): ScoreValidDialog {
        book = lis
        return this
    }

    init {
        setContentViews(validView)
        shared = context.getSharedPreferences("submit", Context.MODE_PRIVATE)
        validView.findViewById<View>(com.bthhotels.rulv.R.id.back_btn).setOnClickListener { this.dismiss() }
        validView.findViewById<TextView>(R.id.valid_tell).text = AppPreferences.getUserData()?.phone.orEmpty()
        validView.findViewById<View>(com.bthhotels.rulv.R.id.next_btn).setOnClickListener {
            // Whitespace and control characters are trimmed; a blank code only shows a toast and
            // never reaches the book callback.
            val code = validView.findViewById<TextView>(com.bthhotels.rulv.R.id.code_input).text.toString().trim { it <= ' ' }
            if (code.isBlank()) {
                toast?.showMessageRes(R.string.label_need_verify_code)
            } else {
                book.invoke(code)
            }
        }
        getCodeBtn = validView.findViewById<TextView>(com.bthhotels.rulv.R.id.get_valid_btn)
        // Requires initContent first: without an API service no request is sent, and the button
        // stays disabled with the sending label.
        getCodeBtn.setOnClickListener {
            progressDialog?.show()
            getCodeBtn.isEnabled = false
            getCodeBtn.setText(R.string.label_sending_code)
            orderApi?.let {
                val call = it.getSendScoreCode(AppPreferences.getAuthToken(), "android")
                call?.enqueue(codeCallback)
            }
        }

        deltaTime = -1
    }

    fun setContent(content: Spanned): ScoreValidDialog {
        validView.findViewById<TextView>(R.id.valid_message).text = content
        return this
    }

    fun initContent(toasts: ToastDialog, progress: ProgressDialog, api: OrderAPIService): ScoreValidDialog {
        toast = toasts
        progressDialog = progress
        orderApi = api
        return this
    }

    private fun startWait() {
        val tmp = Message()
        // The saved time lets onStart work out how much of the wait remains if the dialog is shown
        // again.
        shared.edit().putLong(VALID_PREFERENCE, (System.currentTimeMillis())).commit()
        tmp.what = 1
        deltaTime = WAIT_TIME
        handler.sendMessage(tmp)
    }

    override fun onStart() {
        super.onStart()
        // Seconds since the last saved time, or a very large value when none is stored. For
        // example, 20 seconds after a request gives deltaTime 40, so the countdown resumes at 40;
        // a delta of 0 or above 59 just enables the button.
        val delta = ((System.currentTimeMillis() - shared.getLong(VALID_PREFERENCE, 0)) / 1000).toInt()
        if (delta > 0 && delta <= (WAIT_TIME - 1)) {
            deltaTime = WAIT_TIME - delta
            handler.sendEmptyMessage(1)
        } else {
            getCodeBtn.isEnabled = true
            if (deltaTime == -1) {
                getCodeBtn.setText(R.string.label_get_code)
            } else {
                getCodeBtn.setText(R.string.label_get_new_code)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        handler.removeMessages(1)
        // Stores a time 60 seconds in the past, so the next onStart computes a delta of at least
        // 60 and shows the button enabled rather than resuming a countdown.
        shared.edit().putLong(VALID_PREFERENCE, (System.currentTimeMillis() - (WAIT_TIME) * 1000)).commit()
    }

    companion object {
        private val WAIT_TIME = 60
        private val VALID_PREFERENCE = "valid_time"
    }
}
