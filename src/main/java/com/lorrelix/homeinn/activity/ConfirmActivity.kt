/*
 * Handles the final step of a register or reset-password flow, chosen by the change_type intent
 * extra: it collects a password and, when registering, a name, then submits them through
 * UserAPIService. onCreate reads the mode and the extras from earlier steps, wires the inner
 * listeners, and applies the title, button label and layouts for that mode. Two text watchers and
 * the agreement check toggle whether the next button is enabled. NextClickListener hides the form
 * behind the loading state and enqueues one of two Retrofit calls. Their callbacks restore the
 * content, show a ToastDialog message and, on success, hand ToastDialog an action that navigates
 * away or clears the stored user.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.AuthCard
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConfirmActivity : BaseActivity() {
    companion object {
        // values of the "change_type" extra
        var typeRegister = 0x213001
        var typeResetPwd = 0x213002
    }

    private lateinit var toast: ToastDialog
    private lateinit var pwdInput: EditText
    private lateinit var nameInput: EditText
    private lateinit var userApi: UserAPIService
    private var showPwd: Boolean = false
    /**
     * Read from the "from" extra; RegisterSuccessAction routes on it: "user" goes to
     * MainActivity's user tab, "login" goes to LoginActivity, and anything else goes to the home
     * tab.
     */
    private var from: String = ""
    /**
     * Stays typeRegister when the intent carries no change_type extra.
     */
    private var changeType = typeRegister
    /**
     * Holds the value sent as the first argument of postRegister: the typed name, or reg_tel when
     * no name was typed.
     */
    private var tel = ""
    /**
     * Set from the AuthCard returned by a successful registration.
     */
    private var authToken = ""
    /**
     * Each callback is built once and reused by every enqueue from NextClickListener.
     */
    private val registerCallback = RegisterCallback()
    private val resetPwdCallback = ResetPwdCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A value matching neither constant skips both mode branches below, so the title and label
        // are left unchanged and the button keeps its layout-defined state.
        changeType = intent.getIntExtra("change_type", typeRegister)
        from = intent.getStringExtra("from")
        setContentView(R.layout.activity_confirm)
        toast = ToastDialog(this)
        userApi = ServiceFactory.getUserService()
        pwdInput = findViewById(R.id.pwd_input) as EditText
        nameInput = findViewById(R.id.name_input) as EditText
        (findViewById(R.id.next_btn) as Button).setOnClickListener(NextClickListener())
        // The enabled state is computed once here because the watchers only run when the text
        // changes.
        val pwd = pwdInput.text.toString().trim()
        val name = nameInput.text.toString().trim()
        if (changeType == typeRegister) {
            (findViewById(R.id.next_btn) as Button).isEnabled = !pwd.isEmpty() && !name.isEmpty() && pwd.length >= 6
        } else if (changeType == typeResetPwd) {
            (findViewById(R.id.next_btn) as Button).isEnabled = !pwd.isEmpty() && pwd.length >= 6
        }
        // Watchers are attached after the initial calculation, so they only react to user edits.
        pwdInput.addTextChangedListener(PwdTextWatcher())
        nameInput.addTextChangedListener(NameTextWatcher())
        (findViewById(R.id.show_pwd_btn) as ImageButton).setImageResource(if (showPwd) R.drawable.ic_visible else R.drawable.ic_invisible)
        (findViewById(R.id.show_pwd_btn) as ImageButton).setOnClickListener(ShowPwdClickListener())
        (findViewById(R.id.register_info_btn) as TextView).setOnClickListener(RegisterInfoClickListener())
        (findViewById(R.id.register_info_check) as ImageView).isSelected = true
        (findViewById(R.id.check_btn) as LinearLayout).setOnClickListener(CheckClickListener())
        if (changeType == typeRegister) {
            (findViewById(R.id.next_btn) as Button).text = getString(R.string.label_register_done)
            setTitleResource(R.string.title_register)
            (findViewById(R.id.check_layout) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.name_input_layout) as FrameLayout).visibility = View.VISIBLE
        } else if (changeType == typeResetPwd) {
            setTitleResource(R.string.title_reset_pwd)
            (findViewById(R.id.next_btn) as Button).text = getString(R.string.label_yes)
            (findViewById(R.id.check_layout) as LinearLayout).visibility = View.INVISIBLE
            (findViewById(R.id.name_input_layout) as FrameLayout).visibility = View.INVISIBLE
        }
        // Every switch between loading and content in this class also toggles main_content's
        // visibility.
        showState(STATE_CONTENT)
        (findViewById(R.id.main_content) as LinearLayout).visibility = View.VISIBLE
    }

    /**
     * Closes this screen directly rather than delegating to super.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // MobclickAgent calls stay paired between onResume and onPause for analytics session
        // tracking.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    private inner class NextClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
            val pwd = pwdInput.text.toString().trim()
            when {
                // The length is checked after trimming, so "  abc12 " trims to "abc12", has length
                // 5 and shows the warning without calling the API.
                pwd.length < 6 -> toast.showMessageRes(R.string.warning_need_pwd)
                else -> {
                    showState(STATE_LOADING)
                    (findViewById(R.id.main_content) as LinearLayout).visibility = View.GONE
                    if (changeType == typeRegister) {
                        // The name is read fresh from the view at the moment of the click.
                        var name = (findViewById(R.id.name_input) as EditText).text.toString().trim()
                        // An empty name falls back to the phone number, so a user who registers
                        // with phone 13800000000 and no name sends 13800000000 as both the first
                        // and second arguments.
                        if (name == "") {
                            name = intent.getStringExtra("reg_tel")
                        }
                        tel = name
                        // Sends the name or phone, the reg_tel and reg_code from the previous
                        // step, the password passed through HotelUtils.rsaEncrypt, the literal
                        // "android", and the UMENG_CHANNEL manifest metadata.
                        userApi.postRegister(tel, intent.getStringExtra("reg_tel"), intent.getStringExtra("reg_code"),
                                HotelUtils.rsaEncrypt(pwd), "android", HotelUtils.getMetaData(this@ConfirmActivity, "UMENG_CHANNEL"))
                                .enqueue(registerCallback)
                    } else if (changeType == typeResetPwd) {
                        var findName = intent.getStringExtra("find_name")
                        // A null or empty find_name is sent as "".
                        userApi.postRestPwd(intent.getStringExtra("find_tel"), intent.getStringExtra("find_code"), if (findName.isNullOrEmpty()) "" else findName, HotelUtils.rsaEncrypt(pwd)).enqueue(resetPwdCallback)
                    }
                }
            }
        }

    }

    private inner class PwdTextWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // In register mode, enabling needs a non-empty name, the agreement check selected and
            // at least six characters. Here s is untrimmed, so spaces count, unlike the trimmed
            // check in onCreate.
            if (changeType == typeRegister) {
                (findViewById(R.id.next_btn) as Button).isEnabled = !s.isEmpty() && !nameInput.text.isNullOrEmpty() && s.length >= 6 && (findViewById(R.id.register_info_check) as ImageView).isSelected
            } else if (changeType == typeResetPwd) {
                (findViewById(R.id.next_btn) as Button).isEnabled = !s.isEmpty() && s.length >= 6
            }
        }

        override fun afterTextChanged(s: Editable) {

        }
    }

    private inner class NameTextWatcher : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        /**
         * Runs in both modes. It needs a non-empty name, a non-empty password and the agreement
         * check, but no length; NextClickListener still rejects passwords shorter than six
         * characters.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            (findViewById(R.id.next_btn) as Button).isEnabled = !s.isEmpty() && !pwdInput.text.isNullOrEmpty() && (findViewById(R.id.register_info_check) as ImageView).isSelected
        }

        override fun afterTextChanged(s: Editable) {

        }
    }

    private inner class ShowPwdClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // HideReturnsTransformationMethod shows the text in plain form, and
            // PasswordTransformationMethod masks it.
            showPwd = !showPwd
            if (showPwd)
                pwdInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
            else
                pwdInput.transformationMethod = PasswordTransformationMethod.getInstance()
            val pwdStr = pwdInput.text.toString()
            // Puts the cursor back at the end of the text after the transformation method is
            // swapped.
            pwdInput.setSelection(pwdStr.length)
            (findViewById(R.id.show_pwd_btn) as ImageButton).setImageResource(if (showPwd) R.drawable.ic_visible else R.drawable.ic_invisible)
            pwdInput.postInvalidate()
        }

    }

    private inner class RegisterInfoClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            val intent = Intent(this@ConfirmActivity, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.title_register_info))
            // The sign-up terms page URL is the API base URL with a fixed path appended.
            intent.putExtra("url_data", ServiceFactory.appBaseUrl + "api/v4/static_pages/sign_up")
            intent.putExtra("show_more", false)
            startActivity(intent)
        }

    }

    private inner class CheckClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            (findViewById(R.id.register_info_check) as ImageView).isSelected = !(findViewById(R.id.register_info_check) as ImageView).isSelected
            (findViewById(R.id.next_btn) as Button).isEnabled = (findViewById(R.id.register_info_check) as ImageView).isSelected
        }
    }

    private inner class RegisterCallback : Callback<ApiResponse<AuthCard>> {
        override fun onResponse(call: Call<ApiResponse<AuthCard>>?, response: Response<ApiResponse<AuthCard>>?) {
            showState(STATE_CONTENT)
            (findViewById(R.id.main_content) as LinearLayout).visibility = View.VISIBLE
            if (response != null && response.isSuccessful) {
                // Success needs result_code 0 and non-null data. The toast shows the server's
                // result text, or a default string when that is empty, and is given
                // RegisterSuccessAction as its unit.
                if (response.body()?.result_code == 0 && response.body()?.data != null) {
                    toast.showMessage(if (response.body()?.result.isNullOrEmpty()) getString(R.string.title_regist_success) else response.body()?.result, unit = RegisterSuccessAction(response))
                } else {
                    toast.showMessageRes(R.string.warning_reg_failed)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        /**
         * Retrofit calls onFailure when no HTTP response arrives, for example on a network error,
         * so the generic no-response message is shown.
         */
        override fun onFailure(call: Call<ApiResponse<AuthCard>>?, t: Throwable?) {
            showState(STATE_CONTENT)
            (findViewById(R.id.main_content) as LinearLayout).visibility = View.VISIBLE
            toast.showMessageRes(R.string.label_api_no_response)
        }
        private inner class RegisterSuccessAction(private val response: Response<ApiResponse<AuthCard>>) : () -> Unit {
            override fun invoke() {
                // The non-null assertion relies on the data check in onResponse made before this
                // action was created.
                val authCard = response.body()?.data!!
                authToken = authCard.auth_token
                showState(STATE_LOADING)
                (findViewById(R.id.main_content) as LinearLayout).visibility = View.GONE
                val intent = Intent()
                when (from) {
                    "user" -> {
                        intent.setClass(this@ConfirmActivity, MainActivity::class.java)
                        intent.putExtra("frag_type", R.id.main_tab_user)
                    }
                    "login" -> {
                        intent.setClass(this@ConfirmActivity, LoginActivity::class.java)
                        intent.putExtra("register_success", true)
                    }
                    else -> {
                        intent.setClass(this@ConfirmActivity, MainActivity::class.java)
                        intent.putExtra("frag_type", R.id.main_tab_home)
                    }
                }
                // FLAG_ACTIVITY_CLEAR_TOP removes activities above the target if the target is
                // already in the task, so the earlier flow screens do not remain behind it.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()

            }

        }

    }

    private inner class ResetPwdCallback : Callback<ApiResponse<Any>> {

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            showState(STATE_CONTENT)
            (findViewById(R.id.main_content) as LinearLayout).visibility = View.VISIBLE
            if (response != null && response.isSuccessful) {
                // Only result_code 0 counts as success. Otherwise the server's result text is
                // shown, or a default failure string when that text is empty.
                if (response.body()?.result_code == 0) {
                    toast.showMessageRes(R.string.warning_rest_pwd_success, unit = ResetPwdSuccessAction())
                } else {
                    if (response.body()?.result.isNullOrEmpty()) {
                        toast.showMessageRes(R.string.warning_rest_pwd_failed)
                    } else {
                        toast.showMessage(response.body()?.result)
                    }
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showState(STATE_CONTENT)
            (findViewById(R.id.main_content) as LinearLayout).visibility = View.VISIBLE
            toast.showMessageRes(R.string.label_api_no_response)
        }

        private inner class ResetPwdSuccessAction : () -> Unit {
            override fun invoke() {
                // Removes the saved user through AppPreferences and then closes this screen.
                AppPreferences.clearUser(this@ConfirmActivity)
                finish()
            }
        }
    }


}
