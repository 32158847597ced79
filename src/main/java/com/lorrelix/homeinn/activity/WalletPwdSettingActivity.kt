/*
 * Lets the user set, reset or change a six-digit wallet password, choosing the mode in onCreate
 * from the "type", "change_code" and "ctf_id" extras. With type 1 and both strings non-empty it
 * resets. With type 1 otherwise it sets an initial password. Any other type changes the password
 * and shows the old-password field. Two TextWatchers keep fill flags that enable the commit
 * button, whose handler encrypts the input with Utils.rsaEncrypt and enqueues one of three
 * UserAPIService calls sharing one callback. A successful update, or a successful forgot-password
 * flow, ends the screen with RESULT_OK.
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
import android.widget.TextView

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.AppPreferences as PreferenceManager
import com.lorrelix.homeinn.util.HotelUtils as Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletPwdSettingActivity : BaseActivity() {
    private lateinit var toast: ToastDialog
    private lateinit var progressDialog: ProgressDialog
    private lateinit var userApi: UserAPIService
    /**
     * Visibility toggles for the two inputs; false means the text is masked, and the matching eye
     * button flips them.
     */
    private var newPwdVisible = false
    private var oldPwdVisible = false
    /**
     * Read from the "type" extra with default 0; only the value 1 is special-cased, and every
     * other value takes the change-password path.
     */
    private var type = 0
    /**
     * Set only by the callback after a zero result_code, and read by onBackPressed to report
     * RESULT_OK.
     */
    private var pwdUpdated = false
    private var commitEnabled = false
    /**
     * True when the old input holds exactly 6 characters, and forced true in both type-1 modes.
     */
    private var oldPwdFilled = false
    private var newPwdFilled = false
    /**
     * changeCode and ctfId stay empty when their extras are absent; both must be non-empty to
     * select reset mode.
     */
    private var changeCode = ""
    private var ctfId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toast = ToastDialog(this)
        progressDialog = ProgressDialog(this)
        userApi = ServiceFactory.getUserService()
        type = intent.getIntExtra("type", 0)
        val s = intent.getStringExtra("change_code")
        val i = intent.getStringExtra("ctf_id")
        if (s != null) {
            changeCode = s
        }
        if (i != null) {
            ctfId = i
        }
        // The layout must be set before any findViewById call below, which would otherwise find no
        // views.
        setContentView(R.layout.activity_wallet_pwd_setting)
        if (type == 1) {

            // Reset mode: hides the old-password field and the forgot link, and hides the tip
            // while still giving it text.
            if (!changeCode.isEmpty() && !ctfId.isEmpty()) {
                setTitleResource(R.string.title_wallet_pwd_reset)
                // The old field is hidden here, so its flag is preset; otherwise the commit button
                // could never become enabled.
                oldPwdFilled = true
                findViewById<FrameLayout>(R.id.old_pwd_layout).visibility = View.GONE
                findViewById<TextView>(R.id.find_pwd_btn).visibility = View.GONE
                findViewById<TextView>(R.id.tip_text).visibility = View.INVISIBLE
                findViewById<EditText>(R.id.new_pwd_input).hint = getString(R.string.label_wallet_pwd_input)
                findViewById<TextView>(R.id.tip_text).text = getString(R.string.label_wallet_pwd_change_tip)

            } else {
                setTitleResource(R.string.title_wallet_pwd_init)
                oldPwdFilled = true
                findViewById<FrameLayout>(R.id.old_pwd_layout).visibility = View.GONE
                findViewById<TextView>(R.id.find_pwd_btn).visibility = View.GONE
                findViewById<TextView>(R.id.tip_text).visibility = View.VISIBLE
                findViewById<EditText>(R.id.new_pwd_input).hint = getString(R.string.label_wallet_pwd_input)
                findViewById<TextView>(R.id.tip_text).text = getString(R.string.label_wallet_pwd_init_tip)
            }
        } else {
            setTitleResource(R.string.title_wallet_pwd_set)
            // Change mode needs the old input to reach 6 characters before commit is enabled.
            oldPwdFilled = false
            findViewById<FrameLayout>(R.id.old_pwd_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.find_pwd_btn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tip_text).visibility = View.VISIBLE
            findViewById<EditText>(R.id.new_pwd_input).hint = getString(R.string.label_wallet_pwd_input_new)
            findViewById<TextView>(R.id.tip_text).text = getString(R.string.label_wallet_pwd_set_tip)
        }

        findViewById<EditText>(R.id.old_pwd_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    findViewById<ImageButton>(R.id.old_pwd_del_btn).visibility = View.GONE
                } else {
                    findViewById<ImageButton>(R.id.old_pwd_del_btn).visibility = View.VISIBLE
                }
                // Exact match on 6, so 5 characters disable commit and so would 7; commit needs
                // both flags true.
                oldPwdFilled = s.length == 6
                commitEnabled = oldPwdFilled && newPwdFilled
                findViewById<Button>(R.id.commit_btn).isEnabled = commitEnabled
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        findViewById<ImageButton>(R.id.old_pwd_del_btn).setOnClickListener {
            findViewById<EditText>(R.id.old_pwd_input).setText("")
        }
        findViewById<EditText>(R.id.new_pwd_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    findViewById<ImageButton>(R.id.new_pwd_del_btn).visibility = View.GONE
                } else {
                    findViewById<ImageButton>(R.id.new_pwd_del_btn).visibility = View.VISIBLE
                }
                newPwdFilled = s.length == 6
                commitEnabled = oldPwdFilled && newPwdFilled
                findViewById<Button>(R.id.commit_btn).isEnabled = commitEnabled
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        findViewById<ImageButton>(R.id.new_pwd_del_btn).setOnClickListener {
            findViewById<EditText>(R.id.new_pwd_input).setText("")
        }
        // Sets the initial icon; with the flag false this is ic_invisible.
        findViewById<ImageButton>(R.id.old_show_pwd_btn).setImageResource(if (oldPwdVisible) R.drawable.ic_visible else R.drawable.ic_invisible)
        findViewById<ImageButton>(R.id.old_show_pwd_btn).setOnClickListener {
            oldPwdVisible = !oldPwdVisible
            if (oldPwdVisible) {
                // HideReturnsTransformationMethod shows the plain digits, while
                // PasswordTransformationMethod masks them.
                findViewById<EditText>(R.id.old_pwd_input).transformationMethod = HideReturnsTransformationMethod.getInstance()

            } else {
                findViewById<EditText>(R.id.old_pwd_input).transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Moves the cursor back to the end of the text after the transformation change.
            var pos = findViewById<EditText>(R.id.old_pwd_input).text.toString()
            findViewById<EditText>(R.id.old_pwd_input).setSelection(pos.length)
            findViewById<ImageButton>(R.id.old_show_pwd_btn).setImageResource(if (oldPwdVisible) R.drawable.ic_visible else R.drawable.ic_invisible)
            // Requests a redraw of the button so the new icon appears.
            findViewById<ImageButton>(R.id.old_show_pwd_btn).postInvalidate()
        }
        findViewById<ImageButton>(R.id.new_show_pwd_btn).setImageResource(if (newPwdVisible) R.drawable.ic_visible else R.drawable.ic_invisible)
        findViewById<ImageButton>(R.id.new_show_pwd_btn).setOnClickListener {
            newPwdVisible = !newPwdVisible
            if (newPwdVisible) {
                findViewById<EditText>(R.id.new_pwd_input).transformationMethod = HideReturnsTransformationMethod.getInstance()

            } else {
                findViewById<EditText>(R.id.new_pwd_input).transformationMethod = PasswordTransformationMethod.getInstance()
            }
            var pos = findViewById<EditText>(R.id.new_pwd_input).text.toString()
            findViewById<EditText>(R.id.new_pwd_input).setSelection(pos.length)
            findViewById<ImageButton>(R.id.new_show_pwd_btn).setImageResource(if (newPwdVisible) R.drawable.ic_visible else R.drawable.ic_invisible)
            findViewById<ImageButton>(R.id.new_show_pwd_btn).postInvalidate()
        }
        // Commit starts disabled because both flags begin false in change mode and newPwdFilled
        // begins false in every mode.
        findViewById<Button>(R.id.commit_btn).isEnabled = commitEnabled
        findViewById<Button>(R.id.commit_btn).setOnClickListener {
            // Values are trimmed here but the watchers count raw length, so "12345 " enables
            // commit yet fails the 6-character check below.
            val pwd = findViewById<EditText>(R.id.new_pwd_input).text.toString().trim()
            val oldPwd = findViewById<EditText>(R.id.old_pwd_input).text.toString().trim()
            if (type == 1) {
                // Reset sends ctfId, changeCode and the encrypted new password; each early return
                // stops the later branches from also firing.
                if (!changeCode.isEmpty() && !ctfId.isEmpty()) {
                    if (pwd.length < 6) {
                        toast.showMessageRes(R.string.warning_pwd_short)
                        return@setOnClickListener
                    }
                    progressDialog.show()
                    userApi.resetWalletPwd(PreferenceManager.getAuthToken(), ctfId, changeCode, Utils.rsaEncrypt(pwd)).enqueue(callback)
                    return@setOnClickListener
                }
                // Initial-set path, reached when type is 1 but a reset extra is missing.
                if (pwd.length < 6) {
                    toast.showMessageRes(R.string.warning_pwd_short)
                    return@setOnClickListener
                }
                progressDialog.show()
                userApi.setWalletPwd(PreferenceManager.getAuthToken(), Utils.rsaEncrypt(pwd)).enqueue(callback)
                return@setOnClickListener
            }
            // Change path checks the new and then the old password, showing the same
            // short-password warning for either.
            if (pwd.length < 6) {
                toast.showMessageRes(R.string.warning_pwd_short)
                return@setOnClickListener
            }
            if (oldPwd.length < 6) {
                toast.showMessageRes(R.string.warning_pwd_short)
                return@setOnClickListener
            }
            progressDialog.show()
            // Old and new passwords are encrypted separately before being sent with the auth
            // token.
            userApi.changeWalletPwd(PreferenceManager.getAuthToken(), Utils.rsaEncrypt(oldPwd), Utils.rsaEncrypt(pwd)).enqueue(callback)
        }
        findViewById<TextView>(R.id.find_pwd_btn).setOnClickListener {
            MobclickAgent.onEvent(this, "wallet_forget_pwd")
            // Request code 0x203 is matched in onActivityResult to recognise this flow's result.
            startActivityForResult(Intent(this, WalletPwdForgetActivity::class.java), 0x203)
        }
    }

    /**
     * One callback serves all three calls, and the progress dialog is dismissed first in every
     * outcome.
     */
    private val callback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)

        }

        override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
            progressDialog.dismiss()
            if (response.isSuccessful) {
                // An HTTP success still depends on result_code; a null body fails this equality
                // and takes the else branch.
                if (response.body()?.result_code == 0) {
                    // The lambda handed to the toast sets pwdUpdated before calling onBackPressed,
                    // so leaving reports RESULT_OK.
                    toast.showMessage(response.body()?.result, unit = {
                        pwdUpdated = true
                        onBackPressed()
                    })
                } else {
                    toast.showMessage(response.body()?.result)
                }
            } else {
                // A non-2xx status shows the same no-response message as a network failure.
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A forgot-password flow that returned OK ends this screen with OK as well; any other
        // request or result code is ignored.
        if (requestCode == 0x203 && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it; otherwise the default result stands.
        if (pwdUpdated) {
            setResult(RESULT_OK)
        }
        super.onBackPressed()
    }
}
