/*
 * Verifies the user's password with the server before opening PhoneConfirmActivity. The next
 * button stays disabled until the field holds at least six characters. A click then encrypts the
 * trimmed password with HotelUtils.rsaEncrypt and sends it, together with the stored auth token,
 * to getUserVerify. The shared callback hides the progress dialog and shows the server's message.
 * On result_code 0 it opens PhoneConfirmActivity with request code 232, and when that screen
 * returns RESULT_OK this one passes RESULT_OK on and finishes.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import kotlinx.android.synthetic.main.activity_phone_verify.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PhoneVerifyActivity : BaseActivity() {
    private lateinit var toast: ToastDialog
    private lateinit var progressDialog: ProgressDialog
    private lateinit var userApi: UserAPIService
    /**
     * Starts false, so the field begins masked; only show_pwd_btn flips it, and each flip swaps
     * both the icon and the transformation method.
     */
    private var passwordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressDialog = ProgressDialog(this)
        toast = ToastDialog(this)
        userApi = ServiceFactory.getUserService()

        setContentView(R.layout.activity_phone_verify)

        next_btn.setOnClickListener {
            MobclickAgent.onEvent(this, "change_phone_verify_next")
            // The click checks the trimmed length, while the watcher enables the button on the raw
            // length; for example "abcde " enables the button but trims to 5 characters, so the
            // click sends no request.
            val password = pwd_input.text.toString().trim()
            if (password.length >= 6) {
                // Every branch of callback dismisses this dialog, so it never outlives the
                // request.
                progressDialog.show()
                userApi.getUserVerify(AppPreferences.getAuthToken(), HotelUtils.rsaEncrypt(password))
                        .enqueue(callback)
            }
        }

        // Kept disabled until onTextChanged sees six or more characters.
        next_btn.isEnabled = false

        pwd_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    pwd_del_btn.visibility = View.GONE
                } else {
                    pwd_del_btn.visibility = View.VISIBLE
                }

                next_btn.isEnabled = s.length >= 6
            }

        })

        pwd_del_btn.setOnClickListener {
            // Setting empty text fires onTextChanged with length 0, which hides this button and
            // disables next_btn.
            pwd_input.setText("")
        }

        show_pwd_btn.setImageResource(if (passwordVisible)
            R.drawable.ic_visible else R.drawable.ic_invisible)
        show_pwd_btn.setOnClickListener {
            passwordVisible = !passwordVisible
            if (passwordVisible) {
                pwd_input.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                pwd_input.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Puts the cursor back at the end of the text after the transformation method is
            // swapped.
            val text = pwd_input.text.toString()
            pwd_input.setSelection(text.length)
            show_pwd_btn.setImageResource(if (passwordVisible)
                R.drawable.ic_visible else R.drawable.ic_invisible)
            pwd_input.postInvalidate()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 232 is the request code used when the success callback starts PhoneConfirmActivity. Only
        // a RESULT_OK from that screen closes this one with RESULT_OK; cancelling leaves the user
        // here to retry.
        if (requestCode == 232 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any message still showing, so it goes away together with the activity.
        toast.dismiss()
    }

    /**
     * A single instance is reused for every click. Transport failures and non-2xx responses show
     * the generic no-response string, while a 2xx body's result text is shown as returned.
     */
    private val callback = object : Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            t.toString()
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    progressDialog.dismiss()
                    // The navigation is passed to showMessage as unit, so PhoneConfirmActivity
                    // starts only when ToastDialog invokes that lambda.
                    toast.showMessage(response.body()?.result!!, unit = {
                        val intent = Intent(this@PhoneVerifyActivity, PhoneConfirmActivity::class.java)
                        startActivityForResult(intent, 232)

                    })
                } else {
                    progressDialog.dismiss()
                    // A non-zero result_code shows the server's text, and the screen stays open
                    // with the password still entered.
                    toast.showMessage(response.body()?.result!!)
                }
            } else {
                progressDialog.dismiss()
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with MobclickAgent.onPause so that analytics sees this screen's visible time.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
