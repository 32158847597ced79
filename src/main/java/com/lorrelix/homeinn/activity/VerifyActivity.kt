/*
 * Runs phone-number sign-in with an SMS code, and hands new numbers on to registration. Tapping
 * the code button sends a login-code request; its callback either starts a 60-second countdown,
 * switches to signup mode and requests a signup code, or opens a name dialog that repeats the
 * login-code request with a name. In login mode the next button chains code login, then user info,
 * then user tags through Retrofit callbacks, storing the member in AppPreferences and binding the
 * push alias before leaving. In signup mode it opens ConfirmActivity instead. The countdown start
 * time is kept in shared preferences, so onResume can continue a countdown after the screen
 * returns.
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
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.UserPrefs
import com.lorrelix.homeinn.namefix.NameFixDialog
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerifyActivity : BaseActivity() {
    /**
     * Shown when a code request or login starts; the callbacks dismiss it when a request chain
     * ends.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Its confirm action re-requests a login code with the entered name, and its inputText is sent
     * with the code login.
     */
    private var fixDialog: NameFixDialog? = null
    private var userApi: UserAPIService? = null
    private var toast: ToastDialog? = null
    private var sharedPrefs: SharedPreferences? = null
    private var codeButton: Button? = null
    /**
     * Seconds shown on the code button; -1 means no countdown has run in this instance, which
     * onResume uses to pick the button label.
     */
    private var countdownLeft = -1

    //当前输入的电话号
    private var phone = ""
    /**
     * Chooses the next button's path: TYPE_LOGIN logs in directly, TYPE_SIGNUP opens
     * ConfirmActivity. Set by loginCodeCallback and reset to login whenever the phone text
     * changes.
     */
    private var codeType = TYPE_LOGIN
    /**
     * Token from the code login, used to fill a missing auth_token in the member info and user
     * prefs that arrive later.
     */
    private var authToken: String? = null
    /**
     * Read from the launching intent and only passed on to ConfirmActivity.
     */
    private var from = ""

    /**
     * Together with codeFilled, enables the next button; both must be true.
     */
    private var phoneFilled = false
    private var codeFilled = false
    private var nameFilled = false


    /**
     * Handles the signup-code request sent after a login-code reply of 1003. Result code 0 starts
     * the countdown; any other reply shows the server text or a no-response message and re-enables
     * the code button with its initial label.
     */
    private val signupCodeCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog!!.dismiss()
            // Clears and closes the name dialog as well, since this request can follow one made
            // from that dialog.
            fixDialog!!.isLoading = false
            fixDialog!!.dismiss()
            toast!!.showMessageRes(R.string.label_api_no_response)
            codeButton!!.isEnabled = true
            codeButton!!.text = getString(R.string.label_get_sms_code)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog!!.dismiss()
            fixDialog!!.isLoading = false
            fixDialog!!.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body() != null
                        && response.body()!!.result_code == 0) {
                    toast!!.showMessage(response.body()?.result)
                    // Records the send time and starts the countdown that locks the code button.
                    startCountdown()
                } else {
                    toast!!.showMessage(response.body()?.result)
                    codeButton!!.isEnabled = true
                    codeButton!!.text = getString(R.string.label_get_sms_code)
                }
            } else {
                toast!!.showMessageRes(R.string.label_api_no_response)
                codeButton!!.isEnabled = true
                codeButton!!.text = getString(R.string.label_get_sms_code)
            }
        }
    }

    /**
     * Dispatches on the login-code reply: 0 starts the countdown in login mode, 1003 switches to
     * signup mode and requests a signup code, 1004 reopens the name dialog, and anything else
     * shows the server message. Every non-1003 path leaves codeType at TYPE_LOGIN.
     */
    private val loginCodeCallback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog!!.dismiss()
            codeType = TYPE_LOGIN
            fixDialog!!.isLoading = false
            fixDialog!!.dismiss()
            toast!!.showMessageRes(R.string.label_api_no_response)
            codeButton!!.isEnabled = true
            codeButton!!.text = getString(R.string.label_get_sms_code)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog!!.dismiss()
            // Cleared on every reply because this request may come from the name dialog; the 1004
            // branch reopens it.
            fixDialog!!.isLoading = false
            fixDialog!!.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body() != null
                        && response.body()!!.result_code == 0) {
                    toast!!.showMessage(response.body()?.result)
                    codeType = TYPE_LOGIN
                    startCountdown()
                } else if (response.body() != null && response.body()!!.result_code == 1003) {
                    codeType = TYPE_SIGNUP
                    requestSignupCode()
                } else if (response.body() != null && response.body()!!.result_code == 1004) {
                    // The dialog's confirm action resends the login-code request with a name,
                    // which comes back through this same callback.
                    codeType = TYPE_LOGIN
                    fixDialog!!.show()
                    codeButton!!.isEnabled = true
                    codeButton!!.text = getString(R.string.label_get_sms_code)
                } else {
                    codeType = TYPE_LOGIN
                    toast!!.showMessage(response.body()?.result)
                    codeButton!!.isEnabled = true
                    codeButton!!.text = getString(R.string.label_get_sms_code)
                }
            } else {
                toast!!.showMessageRes(R.string.label_api_no_response)
                codeType = TYPE_LOGIN
                codeButton!!.isEnabled = true
                codeButton!!.text = getString(R.string.label_get_sms_code)
            }
        }
    }

    /**
     * Get member info by phone and code.
     */
    private val codeLoginCallback = object : Callback<ApiResponse<MemberInfo>> {
        override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, t: Throwable?) {
            t.toString()
            progressDialog!!.dismiss()
            toast!!.showMessageRes(R.string.label_api_no_response)
        }

        // On result 0 with a non-empty token, starts two requests with it; the progress dialog
        // stays up until the user-info and tag chain ends. An empty token or a non-zero result
        // ends the login with a message.
        override fun onResponse(call: Call<ApiResponse<MemberInfo>>?, response: Response<ApiResponse<MemberInfo>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body() != null
                        && response.body()!!.result_code == 0) {
                    authToken = response.body()?.data?.auth_token
                    if (!TextUtils.isEmpty(authToken)) {
                        userApi!!.getUserInfo(response.body()?.data?.auth_token!!).enqueue(userInfoCallback)
                        // Sent alongside the user-info request; its reply is handled by
                        // MainActivity.CityListCallback, not by this screen.
                        userApi!!.getFavoriteHotels(authToken!!, 0).enqueue(MainActivity.CityListCallback())
                    } else {
                        progressDialog!!.dismiss()
                        toast!!.showMessageRes(R.string.warning_user_generate_failed)
                    }
                } else {
                    progressDialog!!.dismiss()
                    toast!!.showMessage(response.body()!!.result!!)
                }
            } else {
                progressDialog!!.dismiss()
                toast!!.showMessageRes(R.string.label_api_no_response)
            }
        }
    }


    /**
     * Get user info
     */
    private val userInfoCallback = object : Callback<ApiResponse<MemberInfo>> {
        // On success, completes the member's token, stores it merged with the previous user data,
        // binds the push alias and asks for user tags. Results 1043 and 1403 remove the alias and
        // clear the stored user.
        override fun onResponse(call: Call<ApiResponse<MemberInfo>>?, response: Response<ApiResponse<MemberInfo>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    val memberInfo = response.body()!!.data
                    if (memberInfo != null) {
                        // A member with an empty auth_token gets the token from the code login, so
                        // the check below can store it.
                        if (authToken != null && !TextUtils.isEmpty(authToken!!)) {
                            if (memberInfo.auth_token!!.isEmpty()) {
                                memberInfo.auth_token = authToken!!
                            }
                        }
                        // Storing happens before AddAliasThread starts, because that thread reads
                        // the user code back from AppPreferences.
                        if (memberInfo.auth_token!!.isNotEmpty()) {
                            val prevData = AppPreferences.getUserData()
                            AppPreferences.setUserData(HotelUtils.copyMemberFields(prevData, memberInfo, 0))
                        }
                        /**
                         * 登录成功后，绑定aliacode
                         */
                        AddAliasThread(PushAgent.getInstance(this@VerifyActivity)).start()
                        // Without a login token no tag request is sent.
                        if (!(authToken == null || TextUtils.isEmpty(authToken))) {
                            userApi!!.getUserTag(authToken!!).enqueue(userTagCallback)
                        }

                    } else {
                        progressDialog!!.dismiss()
                        toast!!.showMessageRes(R.string.warning_user_generate_failed)
                    }


                } else if (response.body() != null
                        && response.body()!!.result_code == 1043
                        || response.body() != null
                        && response.body()!!.result_code == 1403
                ) {

                    // Matches either 1043 or 1403 with a non-null body, since && binds tighter
                    // than ||.
                    progressDialog!!.dismiss()
                    toast!!.showMessage(response.body()!!.result!!)
                    RemoveAliasThread(PushAgent.getInstance(this@VerifyActivity)).start()
                    AppPreferences.clearUser(this@VerifyActivity)

                } else {
                    progressDialog!!.dismiss()
                    toast!!.showMessage(response.body()!!.result!!)
                }
            } else {
                progressDialog!!.dismiss()
                toast!!.showMessageRes(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, t: Throwable?) {
            t.toString()
            progressDialog!!.dismiss()
            toast!!.showMessageRes(R.string.label_api_no_response)
        }
    }

    /**
     * Get user pref after login
     */
    private val userTagCallback = object : Callback<ApiResponse<UserPrefs>> {
        // Ends the login flow: the progress dialog closes here, and every path then leaves this
        // screen, either at once or after the login message.
        override fun onResponse(call: Call<ApiResponse<UserPrefs>>?, response: Response<ApiResponse<UserPrefs>>?) {
            progressDialog!!.dismiss()
            if (response!!.isSuccessful) {
                if (response.body() != null && response.body()!!.result_code == 0) {
                    val userPrefs = response.body()!!.data
                    if (userPrefs != null) {
                        // A tag set without its own token gets the login token; it is stored only
                        // when a token is present.
                        if (authToken != null && !authToken!!.isEmpty()
                                && (userPrefs.auth_token == null || userPrefs.auth_token!!.isEmpty())) {
                            userPrefs.auth_token = authToken
                        }
                        if (userPrefs.auth_token != null) {
                            AppPreferences.setUserTag(userPrefs)
                        }
                        if (userPrefs.login_msg != null && userPrefs.login_msg != "") {//弹出提示信息
                            // The navigation runs from the toast's callback, so the user sees the
                            // message first; back_type true returns RESULT_OK with isFirst to the
                            // caller, otherwise MainActivity opens.
                            toast!!.showMessage(userPrefs.login_msg!!) {
                                if (intent.getBooleanExtra("back_type", false)) {
                                    setResult(Activity.RESULT_OK, Intent().putExtra("isFirst", true))
                                    finish()
                                } else {
                                    val intent = Intent(this@VerifyActivity,
                                            MainActivity::class.java)
                                    startActivity(intent)
                                    finish()
                                }
                            }
                            // Stops the navigation below from running before the message is
                            // closed.
                            return
                        }
                    }
                }
            }
            // Login data is already stored, so an unsuccessful status still completes the login.
            if (intent.getBooleanExtra("back_type", false)) {
                setResult(Activity.RESULT_OK, Intent().putExtra("isFirst", true))
                finish()
            } else {
                val intent = Intent(this@VerifyActivity,
                        MainActivity::class.java)
                intent.putExtra("fresh_from_login", true)
                startActivity(intent)
                finish()
            }
        }

        // A failed tag request still finishes the login, because user data was stored in
        // userInfoCallback.
        override fun onFailure(call: Call<ApiResponse<UserPrefs>>?, t: Throwable?) {
            t.toString()
            progressDialog!!.dismiss()
            if (intent.getBooleanExtra("back_type", false)) {
                setResult(Activity.RESULT_OK, Intent().putExtra("isFirst", true))
                finish()
            } else {
                val intent = Intent(this@VerifyActivity,
                        MainActivity::class.java)
                intent.putExtra("fresh_from_login", true)
                startActivity(intent)
                finish()
            }

        }
    }

    /**
     * Ticks once per second on message 1. From 60, the button shows 60 down to 1 while disabled;
     * the message after 1 finds 0 and re-enables it with the new-code label, about 60 s after
     * sending.
     */
    private val countdownHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
                if (countdownLeft == 0) {
                    codeButton!!.isEnabled = true
                    codeButton!!.text = getString(R.string.label_get_new_code)
                } else {
                    codeButton!!.isEnabled = false
                    codeButton!!.text = getString(R.string.valid_wait_format,
                            countdownLeft)
                    // Each tick posts the next one, so removing message 1 in onPause stops the
                    // chain.
                    val message = Message()
                    message.what = 1
                    countdownLeft--
                    sendMessageDelayed(message, 1000)
                }

            }
        }
    }


    /**
     * Only phone and code are checked; the name flag does not affect the button.
     */
    private fun updateNextButton() {
        val nextBtn: Button? = findViewById(R.id.next_btn)
        nextBtn?.let { it.isEnabled = phoneFilled && codeFilled }
    }


    /**
     * Saves the start time under LOGIN_TIME_KEY so onResume can work out how many seconds are left
     * after the screen comes back.
     */
    private fun startCountdown() {
        val msg = Message()
        // commit writes synchronously, so the time is stored before the first tick.
        sharedPrefs!!.edit().putLong(LOGIN_TIME_KEY, System.currentTimeMillis()).commit()
        msg.what = 1
        countdownLeft = COUNTDOWN_SECONDS
        countdownHandler.sendMessage(msg)
    }

    /**
     * Uses the phone captured at the last code-button tap, not the current input.
     */
    private fun requestSignupCode() {
        userApi!!.getSignupCode(phone).enqueue(signupCodeCallback)
    }

    /**
     * Wires the three inputs, the code button, the name dialog and the next button; the
     * preferences object is created first because onResume reads it right after.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This value is only forwarded to ConfirmActivity.
        from = intent.getStringExtra("from")
        userApi = ServiceFactory.getUserService()
        toast = ToastDialog(this)
        sharedPrefs = getSharedPreferences("account_verify",
                Context.MODE_PRIVATE)
        setContentView(R.layout.activity_verify)
        progressDialog = ProgressDialog(this)
        val backBtn: ImageButton? = findViewById(R.id.back_btn)
        backBtn?.let {
            it.setOnClickListener {
                onBackPressed()
            }
        }

        val nameInput: EditText? = findViewById(R.id.name_input)
        nameInput?.let {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Each delete button is shown only while its input has text.
                    if (s.isEmpty()) {
                        findViewById<ImageButton>(R.id.name_del_btn)?.let {
                            it.visibility = View.GONE
                        }

                    } else {
                        findViewById<ImageButton>(R.id.name_del_btn)?.let {
                            it.visibility = View.VISIBLE
                        }
                    }
                    nameFilled = s.isNotEmpty()
                    updateNextButton()
                }

                override fun afterTextChanged(s: Editable) {

                }

            })
        }
        val nameDelBtn: ImageButton? = findViewById(R.id.name_del_btn)
        nameDelBtn?.let {
            it.setOnClickListener {
                val input: EditText? = findViewById(R.id.name_input)
                input?.let { it.setText("") }
            }
        }

        val input: EditText? = findViewById(R.id.phone_input)
        input?.let {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (s.isEmpty()) {
                        findViewById<ImageButton>(R.id.phone_del_btn)?.let {
                            it.visibility = View.GONE
                        }

                    } else {
                        findViewById<ImageButton>(R.id.phone_del_btn)?.let {
                            it.visibility = View.VISIBLE
                        }
                    }
                    phoneFilled = s.isNotEmpty()
                    // Editing the number drops signup mode, so a signup switch applies only to the
                    // number that received the 1003 reply.
                    codeType = TYPE_LOGIN
                    updateNextButton()
                }

                override fun afterTextChanged(s: Editable) {

                }

            })
        }
        val delBtn: ImageButton? = findViewById(R.id.phone_del_btn)
        delBtn?.let {
            it.setOnClickListener {
                val input: EditText? = findViewById(R.id.phone_input)
                input?.let { it.setText("") }
            }
        }

        val codeInput: EditText? = findViewById(R.id.code_input)
        codeInput?.let {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (s.isEmpty()) {
                        findViewById<ImageButton>(R.id.code_del_btn)?.let {
                            it.visibility = View.GONE
                        }

                    } else {
                        findViewById<ImageButton>(R.id.code_del_btn)?.let {
                            it.visibility = View.VISIBLE
                        }
                    }
                    codeFilled = s.isNotEmpty()
                    updateNextButton()
                }

                override fun afterTextChanged(s: Editable) {

                }

            })
        }
        val codeDelBtn: ImageButton? = findViewById(R.id.code_del_btn)
        codeDelBtn?.let {
            it.setOnClickListener {
                val codeInput: EditText? = findViewById(R.id.code_input)
                codeInput?.let { it.setText("") }
            }
        }

        // Sets the dialog's loading flag and resends the login code with the name;
        // loginCodeCallback clears the flag on every reply.
        fixDialog = NameFixDialog(this) { name ->
            fixDialog!!.isLoading = true
            userApi!!.getLoginCode(phone, name).enqueue(loginCodeCallback)
        }

        codeButton = findViewById(R.id.get_valid_btn)
        codeButton!!.setOnClickListener {
            // Stored in the field so the signup request and the name dialog reuse this exact
            // number.
            phone = findViewById<EditText>(R.id.phone_input)?.text.toString().trim()
            // Accepts only 11 characters starting with 1, so a 10-character entry or one starting
            // with 2 gets the need-phone toast and no request.
            if (phone != "" && phone.length == 11 && phone.startsWith("1")) {
                progressDialog!!.show()
                userApi!!.getLoginCode(phone, "").enqueue(loginCodeCallback)
            } else {
                toast!!.showMessageRes(R.string.label_login_need_phone)
            }
        }
        showState(STATE_CONTENT)
        findViewById<LinearLayout>(R.id.main_content).visibility = View.VISIBLE
        val nextBtn: Button = findViewById(R.id.next_btn)!!
        nextBtn.setOnClickListener {
            MobclickAgent.onEvent(this@VerifyActivity, "register_get_code_click")
            // The mode comes from the last login-code reply for this number.
            if (codeType == TYPE_LOGIN) {
                val phoneNumber = findViewById<EditText>(R.id.phone_input)?.text.toString().trim()
                val code = findViewById<EditText>(R.id.code_input)?.text.toString().trim()
                // Empty unless a name was entered in the dialog after a 1004 reply.
                val name = fixDialog!!.inputText

                if (phoneNumber.isEmpty()) {
                    toast!!.showMessageRes(R.string.label_login_need_phone)
                } else if (code.isEmpty()) {
                    toast!!.showMessageRes(R.string.label_login_need_code)
                } else {
                    progressDialog!!.show()
                    // Starts the chain through codeLoginCallback, userInfoCallback and
                    // userTagCallback.
                    userApi!!.getCodeLogin(phoneNumber, name, code)
                            .enqueue(codeLoginCallback)
                }
            } else {
                val phoneNumber = findViewById<EditText>(R.id.phone_input)?.text.toString().trim()
                val code = findViewById<EditText>(R.id.code_input)?.text.toString().trim()
                if (phoneNumber.isEmpty()) {
                    toast!!.showMessageRes(R.string.label_login_need_phone)
                } else if (code.isEmpty()) {
                    toast!!.showMessageRes(R.string.label_login_need_code)
                } else {
                    // Signup mode hands the number, code and from value to ConfirmActivity, and
                    // this screen stays open.
                    val intent = Intent(this@VerifyActivity,
                            ConfirmActivity::class.java)
                    intent.putExtra("change_type", ConfirmActivity.typeRegister)
                    intent.putExtra("reg_tel", phoneNumber)
                    intent.putExtra("reg_code", code)
                    intent.putExtra("from", from)
                    startActivity(intent)

                }
            }


        }
    }

    /**
     * Continues an unfinished countdown from the saved start time; saved time 0 (never sent) gives
     * a large gap and unlocks the button.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        val timeNow = System.currentTimeMillis()
        val loginTime = sharedPrefs!!.getLong(LOGIN_TIME_KEY, 0)
        val deltaSec = (timeNow - loginTime) / 1000
        val dt = deltaSec.toInt()
        // Resumes only for 0 to 59 elapsed seconds. Resuming 15 s after a send gives 60 - 15 = 45
        // left. A negative gap from a clock change, or 60 s or more, falls to the else branch and
        // unlocks the button.
        if (dt >= 0 && dt <= 59) {
            countdownLeft = COUNTDOWN_SECONDS - dt
            countdownHandler.sendEmptyMessage(1)
        } else {
            codeButton!!.isEnabled = true
            // Still -1 means no countdown ran in this instance, so the initial label is shown
            // instead of the new-code label.
            if (countdownLeft == -1) {
                codeButton!!.setText(R.string.label_get_sms_code)
            } else {
                codeButton!!.setText(R.string.label_get_new_code)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        // Ticks stop while paused; onResume restarts them from the saved time, so only one tick
        // chain runs.
        countdownHandler.removeMessages(1)
    }

    companion object {
        /**
         * Paired with the 0 to 59 range checked in onResume.
         */
        private val COUNTDOWN_SECONDS = 60
        private val LOGIN_TIME_KEY = "login_time"

        /**
         * These two values are only compared with each other through codeType.
         */
        private val TYPE_LOGIN = 0x110
        private val TYPE_SIGNUP = 0x111
    }
}
