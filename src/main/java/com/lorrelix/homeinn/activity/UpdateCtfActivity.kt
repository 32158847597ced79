/*
 * Takes a code typed into ctf_input and submits it with the auth token through
 * UserAPIService.postUpdateUserCode. A TextWatcher shows the clear button only for non-empty text
 * and enables confirm from 15 characters on. Confirm logs an analytics event, shows the progress
 * dialog and enqueues the request. Its callback dismisses the dialog, reports the server's
 * message, and closes the screen only when result_code is 0.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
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
import kotlinx.android.synthetic.main.activity_update_ctf.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateCtfActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var toast: ToastDialog
    private lateinit var progressDialog: ProgressDialog

    /**
     * Initialized at construction, so it exists before any click can enqueue it.
     */
    private val callback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                // On success, finish is handed to showMessage together with the message. A null
                // body falls to the else branch because null is not 0.
                if (response.body()?.result_code == 0) {
                    toast.showMessage(response.body()?.result) {
                        finish()
                    }
                } else {
                    toast.showMessage(response.body()?.result)
                }
            } else {
                toast.showMessageRes(R.string.label_api_no_response)
            }
        }

        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_ctf)
        userApi = ServiceFactory.getUserService()
        toast = ToastDialog(this)
        progressDialog = ProgressDialog(this)
        // Starts disabled because the field begins empty.
        ctf_yes_btn.isEnabled = false
        ctf_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    ctf_del_btn.visibility = View.GONE
                } else {
                    ctf_del_btn.visibility = View.VISIBLE
                }
                // Confirm is enabled from 15 characters up; no other check runs before submission.
                ctf_yes_btn.isEnabled = s.length >= 15
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        ctf_del_btn.setOnClickListener {
            // Clearing the text fires onTextChanged, which hides this button and disables confirm
            // again.
            ctf_input.setText("")
        }

        ctf_yes_btn.setOnClickListener {
            MobclickAgent.onEvent(this, "complete_ctf_confirm")
            progressDialog.show()
            userApi.postUpdateUserCode(PreferenceManager.getAuthToken(), ctf_input.text.toString()).enqueue(callback)
        }
    }

    override fun onDestroy() {
        // Closes both dialogs if either is still showing when the activity is destroyed.
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }
}
