/*
 * Settings screen that toggles push notifications, checks the server for app updates and opens
 * feedback. Tapping the update button shows a progress dialog and queues a version request. The
 * shared callback then dismisses the dialog and either shows an error or fills in the reusable
 * update dialog. Push state is stored in AppPreferences and mirrored both to the toggle image and
 * to the push agent. onResume re-reads that state and hides feedback when no user data is stored.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View

import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.UpdateDialog
import kotlinx.android.synthetic.main.activity_setting.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingActivity : BaseActivity() {

    private lateinit var progressDialog: ProgressDialog
    private lateinit var toast: ToastDialog
    /**
     * One update dialog is reused for every check, so each response reconfigures it rather than
     * building a new one; all three dialogs must be created in onCreate before any callback can
     * run.
     */
    private lateinit var updateDialog: UpdateDialog

    /**
     * Inner class so it can reach the dialogs and start activities. It has four outcomes: a
     * failure or bad HTTP status shows the no-response message, a non-zero result_code shows the
     * server's own text, is_must true shows a forced update dialog, and anything else shows an
     * optional one.
     */
    private inner class VersionCheckCallback : Callback<ApiResponse<ApiResponse.UrlInfo>> {
        override fun onFailure(call: Call<ApiResponse<ApiResponse.UrlInfo>>?, t: Throwable?) {
            progressDialog.dismiss()
            toast.showMessageRes(R.string.label_api_no_response)
        }

        override fun onResponse(call: Call<ApiResponse<ApiResponse.UrlInfo>>?, b: Response<ApiResponse<ApiResponse.UrlInfo>>?) {
            progressDialog.dismiss()
            // A null response or a non-2xx status is handled exactly like a network failure.
            if (b==null||!b.isSuccessful) {
                toast.showMessageRes(R.string.label_api_no_response)
            } else if (b.body()?.result_code != 0) {
                toast.showMessage(b.body()?.result)
            } else if (b.body()?.data?.is_must!!) {
                updateDialog.setTitles(R.string.title_new_version)
                        .setContent(b.body()?.data?.desc)
                        .cancelable(false)
                        .setSecondButton(R.string.label_update, View.OnClickListener {
                            MobclickAgent.onEvent(this@SettingActivity, "update_now")
                                val url = b.body()?.data?.url
                                val uri = Uri.parse(url)
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                // Below the HONEYCOMB_MR2 API level the intent is pinned to the
                                // stock browser component; on newer levels the system picks a
                                // handler for the URL.
                                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                                    intent.setClassName("com.android.browser",
                                            "com.android.browser.BrowserActivity")
                                }
                                intent.data = uri
                                startActivity(intent)
                        })
                        .setFirstButton(R.string.label_later, View.OnClickListener {
                            MobclickAgent.onEvent(this@SettingActivity, "update_after")
                            AppPreferences.setUpdateInfo(b.body()?.data?.desc, false, false)
                            val intent = Intent(this@SettingActivity, MainActivity::class.java)
                            // MainActivity receives the exit_app id as frag_type; with CLEAR_TOP,
                            // if MainActivity is already in the task, the activities above it,
                            // this one included, are finished.
                            intent.putExtra("frag_type", R.id.exit_app)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                        })
                // Guards against a second show() when the user taps check again while the dialog
                // is still open.
                if (!updateDialog.isShowing) {
                    updateDialog.show()

                }

            } else {

                // Optional update: it has the same update button, but "later" only records the
                // description and stays on this screen.
                updateDialog.setTitles(R.string.title_new_version)
                        .setContent(b.body()?.data?.desc)
                        .setSecondButton(R.string.label_update, View.OnClickListener {
                            MobclickAgent.onEvent(this@SettingActivity, "update_now")

                                val url = b.body()?.data?.url
                                val uri = Uri.parse(url)
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                                    intent.setClassName("com.android.browser",
                                            "com.android.browser.BrowserActivity")
                                }
                                intent.data = uri
                                startActivity(intent)

                        })

                        .setFirstButton(R.string.label_later, View.OnClickListener {
                            MobclickAgent.onEvent(this@SettingActivity, "update_after")
                            AppPreferences.setUpdateInfo(b.body()?.data?.desc, false, false)
                        })
                if (!updateDialog.isShowing) {
                    updateDialog.show()
                }

            }

        }

    }

    /**
     * A single callback instance serves every version request made from this screen.
     */
    private val versionCallback = VersionCheckCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        progressDialog = ProgressDialog(this)
        toast = ToastDialog(this)

        updateDialog = UpdateDialog(this@SettingActivity)
        push_checker.setOnClickListener {
            // The new state is derived from the stored flag, not from the icon, so preference,
            // icon and push agent all follow the same value.
            val newState = !AppPreferences.isPushEnabled()
            val map = HashMap<String, String>()
            // The event carries one of two labels, chosen by the new state.
            map.put("push_status", if (newState) "开启" else "关闭")
            MobclickAgent.onEvent(this@SettingActivity, "user_setting_push", map)
            AppPreferences.setPushStatus(newState)
            push_checker.setImageResource(if (newState) R.drawable.check_btn_open else R.drawable.check_btn_close)
            // 处理推送开启和关闭
            if (newState) {
                PushAgent.getInstance(this@SettingActivity).enable(null)
            } else {
                PushAgent.getInstance(this@SettingActivity).disable(null)
            }
        }
        update_btn.text = getString(R.string.label_check_update)
        update_btn.setOnClickListener {
            MobclickAgent.onEvent(this@SettingActivity, "user_setting_update")
            progressDialog.show()
            // Sends the platform name, a fixed second argument and the channel read from the
            // manifest meta-data key UMENG_CHANNEL.
            val call = ServiceFactory.initService.getAppVersion("Android", "100",
                    HotelUtils.getMetaData(this@SettingActivity, "UMENG_CHANNEL"))
            call.enqueue(versionCallback)
        }
        feedback_btn.setOnClickListener {
            MobclickAgent.onEvent(this@SettingActivity, "user_setting_feedback")
            startActivity(Intent(this@SettingActivity, FeedbackTypeActivity::class.java))
        }

        version_text.text = "v7.0.0"
    }

    /**
     * Back simply finishes this screen without any extra handling.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause so the analytics agent can time the visit.
        MobclickAgent.onResume(this)

        // Checked on every resume, so the feedback entry and its divider appear once user data
        // exists, without recreating the screen.
        if (AppPreferences.getUserData() == null) {
            feedback_btn.visibility = View.GONE
            feedback_split.visibility = View.GONE
        } else {
            feedback_btn.visibility = View.VISIBLE
            feedback_split.visibility = View.VISIBLE
        }
        // Refreshes the icon from the stored flag in case push was changed elsewhere while this
        // screen was hidden.
        push_checker.setImageResource(if (AppPreferences.isPushEnabled()) R.drawable.check_btn_open else R.drawable.check_btn_close)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
