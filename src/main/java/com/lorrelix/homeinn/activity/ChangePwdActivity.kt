/*
 * Lets a user change their password. Each of the two input fields has a watcher that shows or
 * hides its clear button and updates a validity flag, and the commit button is enabled when both
 * flags are true. On commit, the trimmed passwords go into a map, which is turned into JSON with
 * Gson, passed through HotelUtils.rsaEncrypt and posted with the stored auth token. A callback in
 * the companion handles the reply: on success it clears the stored user and returns to the main
 * screen's user tab.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton
import com.google.gson.Gson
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
import kotlinx.android.synthetic.main.activity_change_password.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangePwdActivity : BaseActivity() {

    companion object {
        /**
         * Being nested in the companion, it has no implicit outer instance, so it works through
         * the activity passed in and reads that activity's private toast and progressDialog.
         */
        private class ResultCallback(private val activity: ChangePwdActivity) : Callback<ApiResponse<Any>> {
            override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
                activity.progressDialog.dismiss()

                // A null or non-2xx response shows the generic no-response message.
                if (null == response || !response.isSuccessful) {
                    activity.toast.showMessageRes(R.string.label_api_no_response)
                    return
                }

                // A result_code of 0 means success; otherwise the server's result text is shown,
                // which is null when the body itself is null.
                if (null == response.body() || response.body()!!.result_code != 0) {
                    activity.toast.showMessage(response.body()?.result)
                    return
                }

                // The success steps are passed as the unit lambda. Inside it, the stored user is
                // cleared and MainActivity is started with frag_type set to the user tab, using
                // FLAG_ACTIVITY_CLEAR_TOP, and then this screen finishes.
                activity.toast.showMessageRes(R.string.warning_change_pwd_success, unit = {
                    AppPreferences.clearUser(activity)

                    val intent = Intent(activity, MainActivity::class.java)
                    intent.putExtra("frag_type", R.id.main_tab_user)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    activity.startActivity(intent)

                    activity.finish()
                })
            }

            /**
             * Retrofit failures end the same way as a bad response: the dialog is dismissed and
             * the generic message is shown.
             */
            override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
                t.toString()
                activity.progressDialog.dismiss()
                activity.toast.showMessageRes(R.string.label_api_no_response)
            }
        }
    }

    /**
     * Recomputed by each field's watcher; the commit button needs both to be true.
     */
    private var oldValid: Boolean = false
    private var newValid: Boolean = false

    private lateinit var toast: ToastDialog
    private lateinit var progressDialog: ProgressDialog
    private lateinit var userApi: UserAPIService

    /**
     * One callback instance is reused for every request from this screen.
     */
    private val responseCallback = ResultCallback(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toast = ToastDialog(this)
        progressDialog = ProgressDialog(this)

        userApi = ServiceFactory.getUserService()

        // The synthetic view properties used below resolve against this layout, so it must be set
        // first.
        setContentView(R.layout.activity_change_password)

        // Starts disabled until both watchers have seen at least six characters.
        this.edit_commit_btn.isEnabled = false

        this.old_pwd_input.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    old_del_btn.visibility = ImageButton.GONE
                } else {
                    old_del_btn.visibility = ImageButton.VISIBLE
                }
                // The length is counted before trimming: "abc12" (5) is invalid and "abc123" (6)
                // is valid, but six spaces also count as valid here.
                oldValid = (!s.isEmpty() && s.length >= 6)
                this@ChangePwdActivity.edit_commit_btn.isEnabled = oldValid && newValid
            }
        })

        this.old_del_btn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Setting empty text fires onTextChanged, which hides this button and disables
                // commit.
                this@ChangePwdActivity.old_pwd_input.setText("")
            }
        })

        this.new_pwd_input.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    new_del_btn.visibility = ImageButton.GONE
                } else {
                    new_del_btn.visibility = ImageButton.VISIBLE
                }
                newValid = (!s.isEmpty() && s.length >= 6)
                this@ChangePwdActivity.edit_commit_btn.isEnabled = oldValid && newValid
            }
        })

        this.new_del_btn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                this@ChangePwdActivity.new_pwd_input.setText("")
            }
        })

        this.edit_commit_btn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // The predicate strips spaces and control characters from both ends.
                val old_pwd = this@ChangePwdActivity.old_pwd_input.text.toString().trim { it <= ' ' }
                val new_pwd = this@ChangePwdActivity.new_pwd_input.text.toString().trim { it <= ' ' }
                // Reached when either field is empty after trimming.
                if (old_pwd == "" || new_pwd == "") {
                    toast.showMessage(getString(R.string.warning_right_input))
                    return
                }
                // The new password is checked again after trimming: "abcde " passes the watcher
                // with 6 characters but trims to 5 and gets warning_pwd_short. The old password's
                // length is not rechecked here.
                if (new_pwd.length < 6) {
                    toast.showMessageRes(R.string.warning_pwd_short)
                } else {
                    val data = hashMapOf<String, String>()
                    data["old_password"] = old_pwd
                    data["new_password"] = new_pwd
                    val gson = Gson()
                    // Both passwords travel as one encrypted JSON string rather than as separate
                    // fields.
                    val par = HotelUtils.rsaEncrypt(gson.toJson(data))

                    // The dialog is shown before enqueueing, and both callback paths dismiss it.
                    progressDialog.show()
                    userApi.postChangePwd(par, AppPreferences.getAuthToken())
                            .enqueue(responseCallback)
                }
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // This onResume call pairs with the onPause call below so the analytics library can track
        // time spent on this screen.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

}
