/*
 * Drives the login screen: two text fields decide whether the confirm button is enabled, and a
 * confirmed login runs a chain of network calls whose callbacks share authToken and
 * progressDialog. The login callback stores the token, then starts the user-info and
 * favourite-hotels requests. The user-info callback merges and saves the member record, registers
 * a push alias, saves the login id and requests the user tags. The tags callback saves them and
 * switches MainActivity to its user tab, while each error path dismisses the progress dialog and
 * shows a toast. onResume and onPause run a delayed pair of intro animations through UiHandler and
 * the resumed flag.
 */
package com.lorrelix.homeinn.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.MessageActivity
import com.lorrelix.homeinn.activity.RetrieveActivity
import com.lorrelix.homeinn.activity.SettingActivity
import com.lorrelix.homeinn.activity.VerifyActivity
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseFragment
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.model.UserPrefs
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.regex.Pattern

class LoginFragment : BaseFragment() {

    /**
     * Set true only when the delayed intro message is handled, and set false in onPause; the
     * animation end listeners change visibility only while it is true, so an animation ending
     * after a pause leaves the views as onPause set them.
     */
    private var resumed = false
    /**
     * Written by the id text watcher; updateConfirmButton enables the confirm button only when
     * this and pwdValid are both true.
     */
    private var idValid: Boolean = false
    private var passwordVisible = false
    private var pwdValid: Boolean = false
    /**
     * Token from the login response, kept so the later callbacks can put it into returned records
     * whose own token field is empty.
     */
    private var authToken: String? = null
    private lateinit var loginShow: View
    private lateinit var loginText: View
    private lateinit var pwdInput: EditText
    private lateinit var idInput: EditText
    private lateinit var userApi: UserAPIService
    private lateinit var toast: ToastDialog
    private lateinit var progressDialog: ProgressDialog
    private lateinit var popUp: Animation
    private lateinit var popOut: Animation


    /**
     * Handler() binds to the looper of the thread that builds the fragment, so handleMessage runs
     * on that thread.
     */
    private val uiHandler = UiHandler()

    private inner class UiHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // 8496 is the code onResume posts with a 2000 ms delay and onPause removes; messages
            // with any other code are ignored.
            if (msg.what == 8496) {
                resumed = true
                // loginShow slides out while loginText slides in; each animation's end listener
                // then sets the final visibility.
                loginShow.startAnimation(popOut)
                loginText.startAnimation(popUp)
            }
        }
    }

    /**
     * Each callback is created once and reused for every login attempt, so they all read and write
     * the same authToken.
     */
    private val loginCallback = LoginCallback()
    private val userInfoCallback = UserInfoCallback()
    private val userTagCallback = UserTagCallback()

    private inner class LoginCallback : Callback<ApiResponse<MemberInfo>> {
        override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, t: Throwable?) {
            t.toString()
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<MemberInfo>>?,
                                response: Response<ApiResponse<MemberInfo>>?) {
            if (response != null && response.isSuccessful) {
                // result_code 0 continues the chain; any other code ends it by showing the
                // server's result text.
                if (response.body()?.result_code == 0) {
                    authToken = response.body()?.data?.auth_token
                    // A blank token stops here with the generate-failed message; otherwise the
                    // progress dialog stays up while the chain continues.
                    if (!TextUtils.isEmpty(authToken)) {
                        userApi.getUserInfo(response.body()?.data?.auth_token!!).enqueue(userInfoCallback)
                        // This request goes to a callback from MainActivity and runs alongside the
                        // user-info request; its result does not take part in this chain.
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
    }

    private inner class UserInfoCallback : Callback<ApiResponse<MemberInfo>> {

        override fun onResponse(call: Call<ApiResponse<MemberInfo>>?,
                                response: Response<ApiResponse<MemberInfo>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    var userData: MemberInfo? = response.body()?.data
                    if (userData != null) {
                        // Fills a missing token from the login step, e.g. authToken "abc" with
                        // userData.auth_token "" makes it "abc"; a non-empty returned token is
                        // kept.
                        if (authToken != null && authToken != "" && userData.auth_token == "") {
                            userData.auth_token = authToken!!
                        }
                        if (userData.auth_token != "") {
                            // The returned record is merged with the stored one by
                            // copyMemberFields, then saved and handed to MainActivity; this is
                            // skipped when the token is still empty.
                            userData = HotelUtils.copyMemberFields(AppPreferences.getUserData(), userData, 0)
                            AppPreferences.setUserData(userData)
                            (activity as MainActivity?)?.currentUser = userData
                        }
                        val instance = PushAgent.getInstance(activity)
                        // The thread reads the user from AppPreferences when it runs, so it picks
                        // up the record saved just above.
                        AddAliasThread(instance).start()
                        if (authToken != null && !TextUtils.isEmpty(authToken)) {
                            // The trimmed id saved here is what onViewReady later puts back into
                            // the id field.
                            AppPreferences.setLoginHistory(idInput.text.toString().trim())
                            userApi.getUserTag(authToken!!).enqueue(userTagCallback)
                        }
                    } else {
                        progressDialog.dismiss()
                        toast.showMessageRes(R.string.warning_user_generate_failed)
                    }
                } else if (response.body()?.result_code == 1043 || response.body()?.result_code == 1403) {
                    progressDialog.dismiss()
                    toast.showMessage(response.body()?.result!!)
                    val instance = PushAgent.getInstance(activity)
                    DeleteAliasThread(instance).start()
                    AppPreferences.clearUser(activity)
                    (activity as MainActivity?)?.currentUser = null
                } else {
                    progressDialog.dismiss()
                    toast.showMessage(response.body()?.result!!)
                }
            } else {
                progressDialog.dismiss()
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, t: Throwable?) {
            t.toString()
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }

    }

    private inner class UserTagCallback : Callback<ApiResponse<UserPrefs>> {
        override fun onResponse(call: Call<ApiResponse<UserPrefs>>?, response: Response<ApiResponse<UserPrefs>>?) {
            // The dialog is dismissed first because this is the last step; every branch below ends
            // by switching MainActivity to the user tab, and when a login message is present, the
            // switch is made from the callback given to showMessage.
            progressDialog.dismiss()
            if (response!!.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    val userPrefs = response.body()?.data
                    if (userPrefs != null) {
                        // Same token fill as in UserInfoCallback, but here a null token counts as
                        // empty as well as "".
                        if (authToken != null && authToken != "" && (userPrefs.auth_token == null || userPrefs.auth_token == "")) {
                            userPrefs.auth_token = authToken!!
                        }
                        // The tags are saved only when they carry a token, either their own or the
                        // one filled in above.
                        if (userPrefs.auth_token != null) {
                            AppPreferences.setUserTag(userPrefs)
                        }
                        if (userPrefs.login_msg == null || userPrefs.login_msg == "") {
                            (activity as MainActivity?)?.showFragment(R.id.main_tab_user, true)
                        } else {
                            toast.showMessage(userPrefs.login_msg!!) {
                                (activity as MainActivity?)?.showFragment(R.id.main_tab_user, true)
                            }
                        }
                    } else {
                        (activity as MainActivity?)?.showFragment(R.id.main_tab_user, true)
                    }
                } else {
                    (activity as MainActivity?)?.showFragment(R.id.main_tab_user, true)
                }
            } else {
                (activity as MainActivity?)?.showFragment(R.id.main_tab_user, true)
            }
        }

        override fun onFailure(call: Call<ApiResponse<UserPrefs>>?, t: Throwable?) {
            t.toString()
            progressDialog.dismiss()
            (activity as MainActivity?)?.showFragment(R.id.main_tab_user, true)
        }
    }

    /**
     * Builds the API service, the two dialogs and both animations once per fragment; fillAfter
     * keeps each animation's last frame on screen until it is cancelled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        userApi = ServiceFactory.getUserService()
        toast = ToastDialog(requireActivity())
        progressDialog = ProgressDialog(requireActivity())
        popUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up)
        popUp.fillAfter = true
        popUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // The visibility change is kept only while resumed, and cancel then clears the
                // animation so fillAfter no longer holds its frame.
                if (resumed) {
                    loginText.visibility = View.VISIBLE
                }
                popUp.cancel()
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        popOut = AnimationUtils.loadAnimation(activity, R.anim.slide_up_out)
        popOut.fillAfter = true
        popOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                if (resumed) {
                    loginShow.visibility = View.INVISIBLE
                }
                popOut.cancel()
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    // The support library's Fragment has no requireView(): this is the view onCreateView made.
    private fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view yet")

    override fun onViewReady() {
        requireView().findViewById<ImageButton>(R.id.message_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val statusMap = HashMap<String, String>()
                statusMap.put("redirect_type", "user_message")
                MobclickAgent.onEvent(activity, "user_option", statusMap)
                startActivity(Intent(activity, MessageActivity::class.java))
            }
        })
        requireView().findViewById<ImageButton>(R.id.setting_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val statusMap = HashMap<String, String>()
                statusMap.put("redirect_type", "user_message")
                MobclickAgent.onEvent(activity, "user_option", statusMap)
                startActivity(Intent(activity, SettingActivity::class.java))
            }
        })
        // Both flags are still false at this point, so this call disables the confirm button until
        // the watchers set them.
        updateConfirmButton()
        loginShow = requireView().findViewById(R.id.login_show)
        loginText = requireView().findViewById(R.id.login_end)
        idInput = requireView().findViewById(R.id.login_id_input)
        pwdInput = requireView().findViewById(R.id.login_pwd_input)
        pwdInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.length == 0) {
                    requireView().findViewById<ImageButton>(R.id.pwd_del_btn).visibility = View.GONE
                } else {
                    requireView().findViewById<ImageButton>(R.id.pwd_del_btn).visibility = View.VISIBLE
                }
                // Requires at least 6 characters, counted before trimming: "12345" gives false,
                // "123456" gives true.
                pwdValid = if (s?.length == 0 || s!!.length < 6) {
                    false
                } else {
                    true
                }
                updateConfirmButton()
            }
        })
        val pwd_del_button: ImageButton? = requireView().findViewById(R.id.pwd_del_btn)
        if (pwd_del_button != null) {
            pwd_del_button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    pwdInput.setText("")
                }
            })
        }
        idInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.length == 0) {
                    requireView().findViewById<ImageButton>(R.id.id_del_btn).visibility = View.GONE
                } else {
                    requireView().findViewById<ImageButton>(R.id.id_del_btn).visibility = View.VISIBLE
                }
                // Any non-empty id counts as valid here; the format is checked only on click.
                idValid = if (s?.length == 0) {
                    false
                } else {
                    true
                }
                updateConfirmButton()
            }
        })
        requireView().findViewById<ImageButton>(R.id.id_del_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                idInput.setText("")
            }
        })
        requireView().findViewById<ImageButton>(R.id.show_pwd_btn).setImageResource(if (passwordVisible) R.drawable.ic_visible else R.drawable.ic_invisible)
        requireView().findViewById<ImageButton>(R.id.show_pwd_btn).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // Toggles between plain and masked text, then puts the cursor back at the end and
                // updates the eye icon to match the new state.
                passwordVisible = !passwordVisible
                if (passwordVisible) {
                    pwdInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    pwdInput.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                val inputText = pwdInput.text.toString()
                pwdInput.setSelection(inputText.length)
                requireView().findViewById<ImageButton>(R.id.show_pwd_btn).setImageResource(if (passwordVisible) R.drawable.ic_visible else R.drawable.ic_invisible)
                pwdInput.postInvalidate()
            }
        })
        requireView().findViewById<View>(R.id.login_confirm_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The click re-checks the trimmed values on its own, in this order: empty id,
                // empty password, password shorter than 6, then id format; the first failure shows
                // its message and returns.
                val id = idInput.text.toString().trim()
                val pwd = pwdInput.text.toString().trim()
                if (id.isEmpty()) {
                    toast.showMessageRes(R.string.label_login_need_id)
                    return
                }
                if (pwd.isEmpty()) {
                    toast.showMessageRes(R.string.label_login_need_pwd)
                    return
                } else if (pwd.length < 6) {
                    toast.showMessageRes(R.string.label_login_pwd_length)
                    return
                }
                if ((id.indexOf("@") <= 0 || id.indexOf("@") >= id.length)) {
                    if (!isValidPhone(id)) {
                        toast.showMessageRes(R.string.label_login_id_error)
                        return
                    }
                    val pm = mapOf("phone" to id, "password" to HotelUtils.rsaEncrypt(pwd))
                    progressDialog.show()
                    userApi.getLogin(pm).enqueue(loginCallback)
                } else {
                    val pm = mapOf("email" to id, "password" to HotelUtils.rsaEncrypt(pwd))
                    progressDialog.show()
                    userApi.getLogin(pm).enqueue(loginCallback)
                }

            }
        })
        requireView().findViewById<TextView>(R.id.register_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                MobclickAgent.onEvent(activity, "register_open_click")
                startActivity(Intent(activity, VerifyActivity::class.java).putExtra("from", "user"))
            }
        })
        requireView().findViewById<TextView>(R.id.find_pwd_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(activity, RetrieveActivity::class.java).putExtra("from", "user"))
            }
        })
        // setText fires the id watcher, so idValid and the delete button follow the restored id;
        // setSelection then moves the cursor to its end.
        val loginHistory = AppPreferences.getLoginHistory()
        requireView().findViewById<EditText>(R.id.login_id_input).setText(loginHistory)
        requireView().findViewById<EditText>(R.id.login_id_input).setSelection(loginHistory.length)
        updateConfirmButton()
    }

    /**
     * Dismissing both dialogs here stops them from outliving the fragment when a callback showed
     * one late.
     */
    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }

    /**
     * Each resume resets the start state, with loginShow shown and loginText hidden, and schedules
     * the intro animations 2000 ms later.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(activity)
        loginShow.visibility = View.VISIBLE
        loginText.visibility = View.INVISIBLE
        uiHandler.sendEmptyMessageDelayed(8496, 2000)
    }

    /**
     * resumed is cleared before the animations are cancelled, so any end listener that still runs
     * leaves visibility alone. The pending intro message is removed, and the views are left with
     * loginText shown and loginShow hidden.
     */
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(activity)
        resumed = false
        popUp.cancel()
        popOut.cancel()
        loginShow.clearAnimation()
        loginText.clearAnimation()
        uiHandler.removeMessages(8496)
        loginShow.visibility = View.INVISIBLE
        loginText.visibility = View.VISIBLE
    }

    /**
     * The view is null before onCreateView or after the view is destroyed; in that case nothing
     * changes.
     */
    private fun updateConfirmButton() {
        val view = this.view?.findViewById<View>(R.id.login_confirm_btn)
        if (view != null) {
            view.isEnabled = pwdValid && idValid
        }
    }

    /**
     * Reads the stored user and, when there is one, registers its code as a push alias of type
     * "homeinns" with an empty callback; exceptions are printed and not rethrown.
     */
    private class AddAliasThread(agent: PushAgent) : Thread() {
        var pushAgent = agent
        override fun run() {
            try {
                val user = AppPreferences.getUserData()
                if (user != null) {
                    pushAgent.addAlias(user.code, "homeinns", UTrack.ICallBack { _, _ -> })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Mirror of AddAliasThread that removes the same alias for the stored user's code, with the
     * same exception handling.
     */
    private class DeleteAliasThread(agent: PushAgent) : Thread() {
        var pushAgent = agent
        override fun run() {
            try {
                val user = AppPreferences.getUserData()
                if (user != null) {
                    pushAgent.deleteAlias(user.code, "homeinns", UTrack.ICallBack { _, _ -> })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        private val TAG = "LoginFragment"

        /**
         * True only for ids with at least 10 characters that are all digits, because matches()
         * needs the whole string to fit "[0-9]*". "0123456789" passes, "12345" is too short, and
         * "123-456-7890" has non-digits.
         */
        private fun isValidPhone(id: String): Boolean {
            val pattern = Pattern.compile("[0-9]*")
            return id.length >= 10 && pattern.matcher(id).matches()
        }
    }
}
