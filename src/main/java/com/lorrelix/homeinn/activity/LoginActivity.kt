/*
 * Runs the login screen: it checks an id (an email or a phone number) and a password, sends them
 * to the user service, then chains three requests: login, user info and user tags. Text watchers
 * keep idValid and pwdValid current and enable the confirm button only when both hold. The login
 * reply stores authToken, which the later callbacks read to fill in a missing token before saving.
 * The progress dialog is shown on submit and stays up until the chain ends or a step fails.
 * Separately, onResume posts a delayed message that swaps a banner for the login text with two
 * animations, and onPause cancels it.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.UserPrefs
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.util.AppPreferences as UserPreferences
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_login.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {
    /**
     * Set only by IdWatcher and PasswordWatcher; updateLoginButtonState combines them.
     */
    private var idValid: Boolean = false
    private var pwdValid: Boolean = false
    private lateinit var toast: ToastDialog
    private lateinit var progressDialog: ProgressDialog
    private lateinit var pwdInput: EditText
    private lateinit var idInput: EditText
    /**
     * Starts hidden; PasswordVisibilityToggle flips it and sets the matching transformation and
     * icon.
     */
    private var passwordVisible: Boolean = false
    private lateinit var loginShow: View
    private lateinit var loginText: View
    private lateinit var popUp: Animation
    private lateinit var popOut: Animation
    /**
     * True only between the delayed handler message and the next onPause; both animation end
     * listeners change visibility only while it is true.
     */
    private var loginReady: Boolean = false
    /**
     * Written by LoginCallback from the login reply, then read by UserInfoCallback and
     * UserTagCallback to request more data and to fill empty tokens in their replies.
     */
    private var authToken: String? = null

    private lateinit var userApi: UserAPIService

    // Swaps the banner for the login text once the delayed message arrives
    private val loginHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only message code 8496 is handled; onResume sends it and onPause removes it, so the
            // swap happens only while the screen stays resumed for the full delay.
            if (msg.what == 8496) {
                loginReady = true
                loginShow.startAnimation(popOut)
                loginText.startAnimation(popUp)
            }
        }
    }

    /**
     * Each callback is created once and reused for every login attempt, so all requests share this
     * activity's authToken and dialogs.
     */
    private val loginCallback = LoginCallback()
    private val userInfoCallback = UserInfoCallback()
    private val userTagCallback = UserTagCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The service and dialogs are set up before the layout and listeners, so every click
        // handler can use them.
        userApi = ServiceFactory.getUserService()
        toast = ToastDialog(this)
        progressDialog = ProgressDialog(this)
        setContentView(R.layout.activity_login)

        back_btn?.setOnClickListener { onBackPressed() }

        popUp = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        // fillAfter keeps the view at the animation's end position rather than snapping back.
        popUp.fillAfter = true
        popUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            // The view becomes visible only if the swap is still wanted, so a late end after
            // onPause leaves onPause's visibility in place.
            override fun onAnimationEnd(animation: Animation) {
                if (loginReady) {
                    loginText.visibility = View.VISIBLE
                }
                popUp.cancel()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        popOut = AnimationUtils.loadAnimation(this, R.anim.slide_up_out)
        popOut.fillAfter = true
        popOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                if (loginReady) {
                    loginShow.visibility = View.INVISIBLE
                }
                popOut.cancel()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        // Both flags are still false here, so the confirm button starts disabled; the safe call
        // covers a missing view.
        updateLoginButtonState()
        // These views are bound after the animation listeners are registered, which is fine
        // because the listeners only read them when an animation ends.
        loginShow = findViewById<TextView>(R.id.login_show)
        loginText = findViewById<TextView>(R.id.login_end)

        this.idInput = findViewById(R.id.login_id_input)
        this.pwdInput = findViewById(R.id.login_pwd_input)
        pwdInput.addTextChangedListener(PasswordWatcher())
        findViewById<ImageButton>(R.id.pwd_del_btn).setOnClickListener(PasswordClearListener())
        idInput.addTextChangedListener(IdWatcher())
        findViewById<ImageButton>(R.id.id_del_btn).setOnClickListener(IdClearListener())
        findViewById<ImageButton>(R.id.show_pwd_btn).setImageResource(if (passwordVisible) R.drawable.ic_visible else R.drawable.ic_invisible)
        findViewById<ImageButton>(R.id.show_pwd_btn).setOnClickListener(PasswordVisibilityToggle())
        login_confirm_btn.setOnClickListener(LoginClickListener())
        register_btn.setOnClickListener(RegisterClickListener())
        find_pwd_btn.setOnClickListener(FindPasswordClickListener())
        // Setting the last saved id runs IdWatcher, so a non-empty history already sets idValid
        // and shows the clear button; setSelection puts the cursor after the text.
        val lastLogin = UserPreferences.getLoginHistory()
        login_id_input.setText(lastLogin)
        login_id_input.setSelection(lastLogin.length)

        updateLoginButtonState()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Both dialogs are dismissed so neither stays open after the activity is destroyed.
        toast.dismiss()
        progressDialog.dismiss()
    }

    private fun updateLoginButtonState() {
        // Enabled only when both fields pass; for example an id with a 5-character password stays
        // disabled.
        login_confirm_btn?.isEnabled = pwdValid && idValid
    }

    private inner class PasswordWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The clear button is shown only when there is text to clear.
            if (s.isEmpty()) {
                findViewById<ImageButton>(R.id.pwd_del_btn).visibility = View.GONE
            } else {
                findViewById<ImageButton>(R.id.pwd_del_btn).visibility = View.VISIBLE
            }
            // A password counts as valid at 6 or more characters: "abc12" fails and "abc123"
            // passes.
            pwdValid = s.isNotEmpty() && s.length >= 6
            updateLoginButtonState()
        }

        override fun afterTextChanged(s: Editable) {}
    }

    private inner class PasswordClearListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Clearing the text runs PasswordWatcher, which hides this button and resets pwdValid.
            pwdInput.setText("")
        }

    }

    private inner class IdWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isEmpty()) {
                findViewById<ImageButton>(R.id.id_del_btn).visibility = View.GONE
            } else {
                findViewById<ImageButton>(R.id.id_del_btn).visibility = View.VISIBLE
            }
            // Any non-empty text counts here, even spaces; LoginClickListener trims and checks the
            // format later.
            idValid = s.isNotEmpty()
            updateLoginButtonState()
        }

        override fun afterTextChanged(s: Editable) {}
    }

    private inner class IdClearListener : View.OnClickListener {
        override fun onClick(v: View) {
            idInput.setText("")
        }

    }

    private inner class PasswordVisibilityToggle : View.OnClickListener {
        override fun onClick(v: View) {
            passwordVisible = !passwordVisible
            if (passwordVisible) {
                // HideReturnsTransformationMethod shows the password as plain text, while
                // PasswordTransformationMethod masks it.
                pwdInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                pwdInput.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            val current = pwdInput.text.toString()
            // Moves the cursor to the end of the password after the display mode changes.
            pwdInput.setSelection(current.length)
            findViewById<ImageButton>(R.id.show_pwd_btn).setImageResource(if (passwordVisible) R.drawable.ic_visible else R.drawable.ic_invisible)
            pwdInput.postInvalidate()
        }
    }

    private inner class LoginClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Both values are trimmed, so a password of "  abc12 " counts as 5 characters.
            val id = idInput.text.toString().trim()
            val password = pwdInput.text.toString().trim()
            // Checks run in order: missing id, missing password, password under 6 characters, then
            // the id format; each failure shows one message and sends nothing.
            var errorStringRes = R.string.label_login_need_id
            if (id.isEmpty()) {
                toast.showMessageRes(errorStringRes)
            } else {
                if (password.isEmpty()) {
                    errorStringRes = R.string.label_login_need_pwd
                    toast.showMessageRes(errorStringRes)
                    return
                } else if (password.length < 6) {
                    errorStringRes = R.string.label_login_pwd_length
                    toast.showMessageRes(errorStringRes)
                    return
                }
                val emailStart = id.indexOf("@")
                if (emailStart > 0 && emailStart < id.length) {
                    val params = mapOf(
                            Pair<String,String>("email", id),
                            Pair<String,String>("password", HotelUtils.rsaEncrypt(password))
                    )
                    // The dialog stays open across the whole request chain; each callback that
                    // ends the chain or hits an error dismisses it.
                    progressDialog.show()
                    userApi.getLogin(params).enqueue(loginCallback)

                } else {
                    errorStringRes = R.string.label_login_id_error
                    // A non-email id must pass isValidPhone, otherwise the id error message is
                    // shown.
                    if (!isValidPhone(id)) {
                        toast.showMessageRes(errorStringRes)
                        return
                    }

                    val params = mapOf(
                            Pair<String,String>("phone", id),
                            Pair<String,String>("password", HotelUtils.rsaEncrypt(password))
                    )
                    progressDialog.show()

                    userApi.getLogin(params).enqueue(loginCallback)
                }
            }

        }

    }

    private inner class RegisterClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            MobclickAgent.onEvent(this@LoginActivity, "register_open_click")
            // The "from" extra tells the next screen it was opened from login; onNewIntent closes
            // this screen when registration reports success.
            val intent = Intent(this@LoginActivity, VerifyActivity::class.java).putExtra("from", "login")
            startActivity(intent)
        }
    }

    private inner class FindPasswordClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val intent = Intent(this@LoginActivity, RetrieveActivity::class.java).putExtra("from", "login")
            startActivity(intent)
        }
    }

    /**
     * First step of the chain: on result code 0 with a non-empty token it starts both the user
     * info and the favorite hotels requests and keeps the dialog open; every other outcome
     * dismisses it and shows a message.
     */
    private inner class LoginCallback : Callback<ApiResponse<MemberInfo>> {

        override fun onResponse(call: Call<ApiResponse<MemberInfo>>, response: Response<ApiResponse<MemberInfo>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    authToken = response.body()?.data?.auth_token
                    if (!TextUtils.isEmpty(authToken)) {
                        userApi.getUserInfo(response.body()?.data?.auth_token!!).enqueue(userInfoCallback)
                        // The favorites reply goes to MainActivity.CityListCallback, not to this
                        // screen, and is requested with the argument 0.
                        userApi.getFavoriteHotels(authToken!!, 0).enqueue(MainActivity.CityListCallback())
                    } else {
                        progressDialog.dismiss()
                        toast.showMessageRes(R.string.warning_user_generate_failed)
                    }
                } else {
                    progressDialog.dismiss()
                    toast.showMessage(response.body()?.result!!)
                }
            } else {
                progressDialog.dismiss()
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<MemberInfo>>, t: Throwable) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }
    }

    /**
     * Second step: on result code 0 it saves the user and starts the tag request. For result codes
     * 1043 or 1403 it shows the server message, removes the push alias and clears the stored user.
     * Any other outcome ends with a message.
     */
    private inner class UserInfoCallback : Callback<ApiResponse<MemberInfo>> {

        override fun onResponse(call: Call<ApiResponse<MemberInfo>>, response: Response<ApiResponse<MemberInfo>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val userData = response.body()?.data
                    if (userData != null) {
                        // A reply without its own token gets the token from the login step, so the
                        // user can still be stored.
                        if (authToken != null && authToken != "" && userData.auth_token.isEmpty()) {
                            userData.auth_token = authToken!!
                        }
                        if (userData.auth_token.isNotEmpty()) {
                            // The reply is merged into whatever user is already saved, using
                            // HotelUtils.copyMemberFields with mode 0.
                            UserPreferences.setUserData(HotelUtils.copyMemberFields(UserPreferences.getUserData(), userData, 0))
                        }
                        val pushAgent = PushAgent.getInstance(this@LoginActivity)
                        // Runs after the user is stored because the thread reads
                        // UserPreferences.getUserData() to get the alias code.
                        AliasAddThread(pushAgent).start()
                        if (authToken != null && !TextUtils.isEmpty(authToken)) {
                            val lastLoginId = idInput.text.toString()
                            // The trimmed id is saved as login history only when a token exists,
                            // and onCreate fills the id field with it next time.
                            UserPreferences.setLoginHistory(lastLoginId.trim())
                            userApi.getUserTag(authToken!!).enqueue(userTagCallback)
                        }
                    } else {
                        progressDialog.dismiss()
                        toast.showMessageRes(R.string.warning_user_generate_failed)
                    }
                } else if (response.body()?.result_code == 1043 || response.body()?.result_code == 1403) {
                    progressDialog.dismiss()
                    toast.showMessage(response.body()?.result!!)
                    val pushAgent = PushAgent.getInstance(this@LoginActivity)
                    AliasDeleteThread(pushAgent).start()
                    // The stored user is cleared right after the delete thread starts, and that
                    // thread reads the stored user to find the alias code.
                    UserPreferences.clearUser(this@LoginActivity)
                } else {
                    progressDialog.dismiss()
                    toast.showMessage(response.body()?.result!!)
                }
            } else {
                progressDialog.dismiss()
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<MemberInfo>>, t: Throwable) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }
    }

    /**
     * Registers the stored user's code as a push alias of type "homeinns" off the main thread; if
     * no user is stored nothing is sent, and exceptions are caught and dropped.
     */
    private inner class AliasAddThread(private val agent: PushAgent) :
            Thread() {
        override fun run() {
            try {
                val user = UserPreferences.getUserData()
                if (user != null)
                    agent.addAlias(user.code, "homeinns", AliasAddCallback)
            } catch (e: Exception) {
            }

        }

    }

    private object AliasAddCallback : UTrack.ICallBack {
        // The result of the alias registration is ignored
        override fun onMessage(isSuccess: Boolean, message: String?) {
        }
    }

    /**
     * Removes the stored user's push alias of type "homeinns" off the main thread, with the same
     * null check and exception handling as AliasAddThread.
     */
    private inner class AliasDeleteThread(private val agent: PushAgent) :
            Thread() {
        override fun run() {
            try {
                val user = UserPreferences.getUserData()
                if (user != null)
                    agent.deleteAlias(user.code, "homeinns", AliasDeleteCallback)
            } catch (e: Exception) {
            }

        }

    }

    private object AliasDeleteCallback : UTrack.ICallBack {
        // The result of the alias removal is ignored
        override fun onMessage(isSuccess: Boolean, message: String?) {
        }
    }

    /**
     * Last step: it dismisses the dialog first, saves any tag data, then always leaves the screen,
     * right away or after a login message.
     */
    private inner class UserTagCallback : Callback<ApiResponse<UserPrefs>> {

        override fun onResponse(call: Call<ApiResponse<UserPrefs>>, response: Response<ApiResponse<UserPrefs>>?) {
            progressDialog.dismiss()
            if (response!!.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val userTagData = response.body()?.data
                    if (userTagData != null) {
                        // As in UserInfoCallback, a null or empty token in the tag reply is
                        // replaced by the login token before the data is stored.
                        if (authToken != null && authToken != "" && (userTagData.auth_token == null || userTagData.auth_token == "")) {
                            userTagData.auth_token = authToken
                        }
                        if (userTagData.auth_token != null) {
                            UserPreferences.setUserTag(userTagData)
                        }
                        if (null != userTagData.login_msg && userTagData.login_msg != "") {
                            // With a non-empty login message, leaving waits for the toast's
                            // completion block; in that case MainActivity is opened without the
                            // fresh_from_login extra.
                            toast.showMessage(userTagData.login_msg!!) {
                                // A "back_type" extra means the caller expects a result, so it
                                // gets RESULT_OK with isFirst=true; otherwise MainActivity is
                                // opened.
                                if (intent.getBooleanExtra("back_type", false)) {
                                    val data = Intent()
                                    data.putExtra("isFirst", true)
                                    setResult(RESULT_OK, data)
                                    finish()
                                } else {
                                    val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                    startActivity(intent)
                                    finish()
                                }
                            }
                            return
                        }
                    }
                }
            }
            // No tag data, an error code or a failed status still completes the login, since the
            // user was already stored.
            if (intent.getBooleanExtra("back_type", false)) {
                val data = Intent()
                data.putExtra("isFirst", true)
                setResult(RESULT_OK, data)
                finish()
            } else {
                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                intent.putExtra("fresh_from_login", true)
                startActivity(intent)
                finish()
            }
        }

        /**
         * A failed tag request still completes the login the same way, because the user was
         * already stored by UserInfoCallback.
         */
        override fun onFailure(call: Call<ApiResponse<UserPrefs>>, t: Throwable) {
            progressDialog.dismiss()
            if (intent.getBooleanExtra("back_type", false)) {
                val data = Intent()
                data.putExtra("isFirst", true)
                setResult(RESULT_OK, data)
                finish()
            } else {
                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                intent.putExtra("fresh_from_login", true)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent with register_success set closes this screen through onBackPressed.
        if (intent != null && intent.getBooleanExtra("register_success", false)){
            onBackPressed()
        }
    }
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Each resume resets the banner to visible and the login text to hidden, then schedules
        // the swap for 2000 ms later.
        loginShow.visibility = View.VISIBLE
        loginText.visibility = View.INVISIBLE
        loginHandler.sendEmptyMessageDelayed(8496, 2000L)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        // loginReady is cleared before the animations are cancelled, so the end listeners skip
        // their visibility changes and the values set below stand.
        loginReady = false
        popUp.cancel()
        popOut.cancel()
        loginShow.clearAnimation()
        loginText.clearAnimation()
        // Removing the pending message stops a swap from firing while paused; the next onResume
        // schedules it again.
        loginHandler.removeMessages(8496)
        loginShow.visibility = View.INVISIBLE
        loginText.visibility = View.VISIBLE
    }
    companion object {
        /**
         * Accepts only strings of at least 10 characters that are all digits: "0123456789" passes,
         * "012345678" (9 digits) fails and "+12345678901" fails on the '+'.
         */
        fun isValidPhone(phone: String): Boolean {
            val pattern = Pattern.compile("[0-9]*")
            return phone.length >= 10 && pattern.matcher(phone).matches()
        }
    }


}
