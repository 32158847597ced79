/*
 * Runs a password-reset screen: the user enters a phone number and an optional ID number, requests
 * a verification code, then submits the code to move on to ConfirmActivity. A code request goes
 * through userApi.getResetCode and is answered by ResetCodeCallback. On success, that callback
 * starts a 60-second lockout of the code button, and the lockout's start time is kept in the
 * "finder" preferences so onResume can pick up the remaining seconds after a pause. A 1004 result
 * opens NameFixDialog, whose entered name replaces the ID number in a repeat request and is later
 * forwarded as "find_name". Submitting the code goes through postValidCode and ValidCodeCallback.
 */
package com.lorrelix.homeinn.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.namefix.NameFixDialog
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RetrieveActivity: BaseActivity() {
    /**
     * Set from the trimmed phone field on each code-button click and reused by the name dialog's
     * repeat request, so that request goes to the number last checked rather than to whatever the
     * field holds now.
     */
    private lateinit var tel: String
    /**
     * True when the launching intent carries an "is_back" extra of any value; the phone field is
     * then prefilled from "find_tel".
     */
    private var fromBack = false
    private lateinit var toast: ToastDialog
    private lateinit var progressDialog: ProgressDialog
    private lateinit var userApi: UserAPIService
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var getCodeBtn: Button
    private lateinit var fixDialog: NameFixDialog
    /**
     * Set once a 1004 result has been seen and never cleared here, so every later successful
     * verification forwards whatever the dialog's text holds.
     */
    private var fixRequired = false
    private lateinit var from: String
    private lateinit var telInput: EditText
    private lateinit var idInput: EditText
    private lateinit var codeInput: EditText
    /**
     * Seconds left in the lockout; -1 means no countdown has started in this instance, which
     * onResume uses to pick between the first-time and "new code" labels.
     */
    private var countdown: Int = -1
    /**
     * Each message with what 1 shows the current count, decrements it and reposts itself a second
     * later; reaching zero re-enables the button and ends the chain. Starting at 60, the labels 60
     * down to 1 appear once per second, and the 61st message unlocks the button. Messages with any
     * other what are ignored.
     */
    private val countdownHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                if (countdown == 0) {
                    getCodeBtn.isEnabled = true
                    getCodeBtn.text = getString(R.string.label_get_new_code)
                    return
                }
                getCodeBtn.isEnabled = false
                getCodeBtn.text = getString(R.string.valid_wait_format, countdown)
                val message = Message()
                message.what = 1
                countdown--
                sendMessageDelayed(message, 1000)
            }
        }
    }

    private class TelTextWatcher(private val activity: RetrieveActivity) : TextWatcher {
        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        /**
         * The clear button is shown only while the field holds text, so it cannot be tapped on an
         * empty field.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isEmpty()) {
                activity.findViewById<ImageButton>(R.id.tel_del_btn).visibility = View.GONE
            } else {
                activity.findViewById<ImageButton>(R.id.tel_del_btn).visibility = View.VISIBLE
            }
        }
    }

    private class TelClearClickListener(private val activity: RetrieveActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.telInput.setText("")
        }

    }

    private class TelTouchListener(private val activity: RetrieveActivity) : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                MobclickAgent.onEvent(activity, "reg_input_tel")
            }
            // Returning false leaves the touch unconsumed, so the EditText still handles it
            // normally; the analytics event fires once per press, on ACTION_DOWN only.
            return false
        }

    }

    private class IdTextWatcher(private val activity: RetrieveActivity) : TextWatcher {
        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        /**
         * Same visibility rule as the phone field, applied to the ID clear button.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isEmpty()) {
                activity.findViewById<ImageButton>(R.id.id_del_btn).visibility = View.GONE
            } else {
                activity.findViewById<ImageButton>(R.id.id_del_btn).visibility = View.VISIBLE
            }
        }
    }

    private class IdClearClickListener(private val activity: RetrieveActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.idInput.setText("")
        }

    }

    private class CodeClearClickListener(private val activity: RetrieveActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.codeInput.setText("")
        }

    }

    private class CodeTextWatcher(private val activity: RetrieveActivity) : TextWatcher {
        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        /**
         * Same visibility rule again, for the code clear button.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isEmpty()) {
                activity.findViewById<ImageButton>(R.id.code_del_btn).visibility = View.GONE
            } else {
                activity.findViewById<ImageButton>(R.id.code_del_btn).visibility = View.VISIBLE
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        fromBack = intent.hasExtra("is_back")
        from = intent.getStringExtra("from")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_retrieve)
        toast = ToastDialog(this)
        progressDialog = ProgressDialog(this)
        // The lambda runs only when the dialog confirms, after userApi is assigned below. It sends
        // the entered name in the slot a normal request uses for the ID number, and its answer
        // also goes to resetCodeCallback.
        fixDialog = NameFixDialog(this) { name ->
            fixDialog.isLoading = true
            userApi.getResetCode(tel, name).enqueue(resetCodeCallback)
        }
        userApi = ServiceFactory.getUserService()
        // Holds only the lockout start time under timeKey; a missing entry reads as 0, which makes
        // the interval in onResume far larger than 60 s.
        sharedPrefs = getSharedPreferences("finder", Context.MODE_PRIVATE)
        telInput = findViewById(R.id.tel_input)
        telInput.addTextChangedListener(TelTextWatcher(this))
        (findViewById<ImageButton>(R.id.tel_del_btn)).setOnClickListener(TelClearClickListener(this))
        telInput.setOnTouchListener(TelTouchListener(this))

        idInput = findViewById<EditText>(R.id.id_input)
        idInput.addTextChangedListener(IdTextWatcher(this))
        (findViewById<ImageButton>(R.id.id_del_btn)).setOnClickListener(IdClearClickListener(this))

        codeInput = findViewById<EditText>(R.id.code_input)
        codeInput.addTextChangedListener(CodeTextWatcher(this))
        (findViewById<ImageButton>(R.id.code_del_btn)).setOnClickListener(CodeClearClickListener(this))
        getCodeBtn = findViewById<Button>(R.id.get_valid_btn)
        getCodeBtn.setOnClickListener(GetCodeClickListener(this))
        findViewById<Button>(R.id.next_btn).setOnClickListener (NextClickListener(this))
        if (fromBack) {
            telInput.setText(intent.getStringExtra("find_tel"))
        }
    }

    private class GetCodeClickListener(private val activity: RetrieveActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Trimming with it <= ' ' also strips control characters at either end. The ID number
            // is not checked and may be empty.
            val idNumber = activity.idInput.text.toString().trim { it <= ' ' }
            activity.tel = activity.telInput.text.toString().trim { it <= ' ' }
            val tel = activity.tel
            // Mainland mobile numbers: 11 digits starting with 1
            if (tel != "" && tel.length == 11 && tel.startsWith("1")) {
                activity.progressDialog.show()
                activity.userApi.getResetCode(tel, idNumber).enqueue(activity.resetCodeCallback)
            } else {
                activity.toast.showMessageRes(R.string.warning_right_input)
            }
        }
    }

    private class NextClickListener(private val activity: RetrieveActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            val mobile = activity.telInput.text.toString().trim { it <= ' ' }
            val verifyCode = activity.codeInput.text.toString().trim { it <= ' ' }
            // Only emptiness is checked here. The phone number is read fresh from the field rather
            // than from tel, so it may differ from the number the code was sent to.
            if (mobile != "" && verifyCode != "") {
                activity.progressDialog.show()
                activity.userApi.postValidCode(mobile, verifyCode).enqueue(activity.validCodeCallback)
            } else {
                activity.toast.showMessageRes(R.string.warning_right_input)
            }
        }
    }

    companion object {
        /**
         * Length of the lockout between code requests; onDestroy also uses it as the span to
         * backdate the stored time.
         */
        private var countdownSeconds = 60
        private var timeKey = "find_time"
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        val currentTime = System.currentTimeMillis()
        // Whole seconds since the last code request. For example, a request 15.8 s ago gives 15,
        // so the countdown resumes at 60 - 15 = 45.
        val interval = ((currentTime - sharedPrefs.getLong(timeKey, 0)) / 1000).toInt()
        // A negative interval (clock moved back) or one of 60 s or more means no countdown is
        // due, so the button is unlocked.
        if (interval < 0 || interval > Companion.countdownSeconds - 1) {
            getCodeBtn.isEnabled = true
            // countdown stays -1 until a countdown starts in this instance, so only a screen that
            // has not requested a code yet shows the first-time label.
            if (countdown == -1) {
                getCodeBtn.setText(R.string.label_get_code)
            } else {
                getCodeBtn.setText(R.string.label_get_new_code)
            }
            return
        }
        // Resume a countdown that is still running from an earlier request
        countdown = Companion.countdownSeconds - interval
        // The tick chain was cleared in onPause, so this starts a single chain rather than adding
        // a second one.
        countdownHandler.sendEmptyMessage(1)
    }

    private fun startCountdown() {
        val message = Message()
        // commit writes synchronously, so the start time is stored before the first tick; onResume
        // measures against this value.
        sharedPrefs.edit().putLong(timeKey, System.currentTimeMillis()).commit()
        message.what = 1
        countdown = Companion.countdownSeconds
        countdownHandler.sendMessage(message)
    }

    private  class ResetCodeCallback(private val activity: RetrieveActivity) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            activity.progressDialog.dismiss()
            // A normal request and the dialog's repeat request share this callback, so the
            // dialog's loading state is cleared and the dialog is closed on every outcome before
            // the result is handled.
            activity.fixDialog.isLoading = false
            activity.fixDialog.dismiss()
            if (response == null || !response.isSuccessful) {
                activity.toast.showMessageRes(R.string.label_api_no_response)
                activity.getCodeBtn.isEnabled = true
                activity.getCodeBtn.text = activity.getString(R.string.label_get_code)
                return
            }
            if (response.body()?.result_code == 0) {
                // If the body or its result is null, a built-in fallback message is shown instead.
                val result = response.body()?.result ?: "重置账户密码验证码已发送"
                activity.toast.showMessage(result)
                activity.startCountdown()
            } else {
                // 1004: the account name must be entered before a code is sent
                if (response.body()?.result_code == 1004) {
                    // The flag is set before the dialog opens, so the name it collects is
                    // forwarded after a later successful verification.
                    activity.markFixRequired()
                    activity.fixDialog.show()
                }
                // The server's result text is shown for every non-zero code, including 1004, and
                // the button is unlocked without a countdown.
                activity.toast.showMessage(response.body()?.result)
                activity.getCodeBtn.isEnabled = true
                activity.getCodeBtn.text = activity.getString(R.string.label_get_code)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            activity.progressDialog.dismiss()
            activity.fixDialog.isLoading = false
            activity.fixDialog.dismiss()
            activity.toast.showMessageRes(R.string.label_api_no_response)
            activity.getCodeBtn.isEnabled = true
            activity.getCodeBtn.text = activity.getString(R.string.label_get_code)
        }

    }

    /**
     * Built during construction, before onCreate runs, so the click listener and the dialog lambda
     * can hand it to enqueue.
     */
    private val resetCodeCallback = ResetCodeCallback(this)

    override fun onDestroy() {
        super.onDestroy()
        // Backdate the stored start time so the countdown is not resumed later
        sharedPrefs.edit().putLong(timeKey, System.currentTimeMillis() - 1000 * Companion.countdownSeconds).commit()
        toast.dismiss()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        // Stops the tick chain so the label does not update while paused; onResume rebuilds the
        // remaining count from the stored time.
        countdownHandler.removeMessages(1)
    }

    /**
     * Unlike ResetCodeCallback, it leaves the code button alone; on success it hands off to
     * ConfirmActivity and finishes this screen.
     */
    class ValidCodeCallback(private val activity: RetrieveActivity) : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            activity.progressDialog.dismiss()
            if (response == null || !response.isSuccessful) {
                activity.toast.showMessageRes(R.string.label_api_no_response)
                return
            }
            if (response.body()?.result_code == 0) {
                val toInput = Intent(activity, ConfirmActivity::class.java)
                // "find_name" is added only after a 1004 result; otherwise ConfirmActivity gets no
                // name extra.
                if (activity.fixRequired) {
                    toInput.putExtra("find_name", activity.fixDialog.inputText)
                }
                // The phone number and code are reread from the fields when the response arrives,
                // not taken from the values sent in the request.
                toInput.putExtra("find_tel", activity.telInput.text.toString().trim { it <= ' ' })
                toInput.putExtra("find_code", activity.codeInput.text.toString().trim { it <= ' ' })
                toInput.putExtra("from", activity.from)
                // change_type marks the flow as a password reset; from is passed on unchanged from
                // this activity's launching intent.
                toInput.putExtra("change_type", ConfirmActivity.typeResetPwd)
                activity.startActivity(toInput)
                activity.finish()
            } else {
                activity.toast.showMessageRes(R.string.warning_verify_error)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            activity.progressDialog.dismiss()
            activity.toast.showMessageRes(R.string.label_api_no_response)
        }

    }

    private fun markFixRequired() {
        fixRequired = true
    }

    /**
     * Same construction-time setup as resetCodeCallback; NextClickListener enqueues every
     * verification with this one instance.
     */
    private val validCodeCallback = ValidCodeCallback(this)


}
