package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.util.AppPreferences
import kotlinx.android.synthetic.main.activity_contact_add.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Adds a guest contact: name and phone, typed or picked from the phone book, are posted to the
 * server. UserContactActivity starts it for a result and reloads its list on RESULT_OK.
 */
class ContactAddActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService
    private lateinit var toast: ToastDialog
    private lateinit var progressDialog: ProgressDialog

    private val callback = object : Callback<ApiResponse<Any>> {
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            progressDialog.dismiss()
            if (response != null && response.isSuccessful) {
                if (response.body()?.result_code == 0) {
                    toast.showMessage(response.body()?.result) {
                        setResult(Activity.RESULT_OK)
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
        setContentView(R.layout.activity_contact_add)
        userApi = ServiceFactory.getUserService()
        toast = ToastDialog(this)
        progressDialog = ProgressDialog(this)
        sys_contact_btn.setOnClickListener {
            startActivityForResult(Intent(this, ContactSystemActivity::class.java), CODE_FIRST)
        }
        save_btn.setOnClickListener {
            val name = name_input.text.toString().trim()
            val phone = phone_input.text.toString().trim()
            if (name.isEmpty() || phone.isEmpty()) {
                toast.showMessageRes(R.string.warning_not_complete_input)
            } else {
                progressDialog.show()
                userApi.postAddContact(AppPreferences.getAuthToken(), name, phone).enqueue(callback)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The phone-book picker returns the contact as "name" and "phone".
        if (requestCode == CODE_FIRST && resultCode == Activity.RESULT_OK && data != null) {
            name_input.setText(data.getStringExtra("name"))
            phone_input.setText(data.getStringExtra("phone"))
        }
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        toast.dismiss()
        progressDialog.dismiss()
    }
}
