/*
 * Shows the signed-in member's profile and level details, all read once in onCreate from the
 * record stored by AppPreferences. Each resume requests fresh member data through
 * UserInfoCallback, which merges it into that stored record and updates only the ID row. Row
 * clicks open the web page, ID, phone and password screens. A completed phone flow or a confirmed
 * logout closes this screen. Each click and each resume or pause also reports to MobclickAgent.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils as Utils

import kotlinx.android.synthetic.main.activity_user_detail.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserDetailActivity : BaseActivity() {

    private lateinit var userApi: UserAPIService

    /**
     * A single callback instance is reused for the request sent on every resume.
     */
    private val userInfoCallback = UserInfoCallback()

    private lateinit var toast: ToastDialog

    /**
     * Must hold a member by the end of onCreate; every later use goes through !!, so a missing
     * stored record fails at the first access.
     */
    private var userInfo: MemberInfo? = null

    private lateinit var params: LinearLayout.LayoutParams

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userInfo = AppPreferences.getUserData()
        setContentView(R.layout.activity_user_detail)

        userApi = ServiceFactory.getUserService()
        toast = ToastDialog(this)

        val metric = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metric)
        // The banner height follows the screen width at a 38:75 ratio with integer division: a
        // 1080 px wide screen gives 1080*38/75 = 547 px.
        params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                metric.widthPixels * 38 / 75)

        // Every row from here to the listeners is filled once, from the stored record read above.
        user_level_text?.text = userInfo!!.account_desc
        // 我的成长值
        if (userInfo!!.growth_value >= 0) {
            user_growth_layout?.visibility = View.VISIBLE
            user_grow_text?.text = userInfo!!.growth_value.toString()
        } else {
            user_growth_layout?.visibility = View.GONE
        }
        rights_btn?.setOnClickListener(RuleClickListener())

        // An empty expiry date clears the text instead of leaving the layout's default.
        if (userInfo!!.down_expire_date.isNotEmpty()) {
            level_time_text?.text = getString(R.string.level_time_format, userInfo!!.down_expire_date)
        } else {
            level_time_text?.text = ""
        }
        // 升级信息
        if (userInfo!!.level_up_growth_value > 0) {
            level_up_text?.visibility = View.VISIBLE
            level_up_text?.text = getString(R.string.level_up_format, userInfo!!.next_level_nights
                , userInfo!!.level_up_growth_value, userInfo!!.next_account_desc)
        } else {
            level_up_text?.visibility = View.GONE
        }
        // 保级信息
        if (userInfo!!.keep_level_growth_value > 0) {
            level_down_text?.visibility = View.VISIBLE
            level_down_text?.text = getString(R.string.keep_level_format, userInfo!!.down_days_left,
                    userInfo!!.keep_level_growth_value,
                    userInfo!!.account_desc)
        } else {
            level_down_text?.visibility = View.GONE
        }

        // 顶部背景
        user_login_top_banner?.layoutParams = params
        // Any level not listed here keeps the background set in the layout.
        when(userInfo!!.account_level) {
            8-> user_login_top_banner?.setBackgroundResource(R.drawable.member_bg_young)
            5-> user_login_top_banner?.setBackgroundResource(R.drawable.member_bg_e)
            4-> user_login_top_banner?.setBackgroundResource(R.drawable.member_bg_silver)
            3-> user_login_top_banner?.setBackgroundResource(R.drawable.member_bg_gold)
            2-> user_login_top_banner?.setBackgroundResource(R.drawable.member_bg_whitegold)
            10-> user_login_top_banner?.setBackgroundResource(R.drawable.member_bg_diamond)
        }
        

        user_detail_name_text?.text = userInfo!!.name
        // 电话
        if (!userInfo!!.phone.isNullOrEmpty()) {
            // The phone is passed through Utils.maskRange with bounds 3 and 8 before display; with
            // no phone the row invites the user to set one.
            user_tel_text.text = Utils.maskRange(3, 8, userInfo!!.phone)
        } else {
            user_tel_text.text = "去设置"
        }
        // 邮件
        if (userInfo!!.email.isNullOrEmpty()) {
            user_email_text.text = getString(R.string.label_no_content)
        } else {
            // Only a value containing "@" goes through maskRange with bounds 2 and 5; any other
            // non-empty value is shown unchanged.
            if (userInfo!!.email.contains("@")) {
                user_email_text.text = Utils.maskRange(2, 5, userInfo!!.email)
            } else {
                user_email_text.text = userInfo!!.email
            }
        }
        // 身份证号
        user_card_text.text = if (userInfo!!.ctf_code.isNullOrEmpty()) {
            getString(R.string.label_no_content)
        } else {
            Utils.maskRange(3, 15, userInfo!!.ctf_code)
        }
        cancel_user_btn.setOnClickListener(LogoutClickListener())
        user_name_layout.setOnClickListener(NameClickListener())
        user_card_layout.setOnClickListener(CtfClickListener())
        user_tel_layout.setOnClickListener(PhoneClickListener())
        change_pwd_btn.setOnClickListener(ChangePwdClickListener())
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Runs on every resume, including the return from the phone, name and ID screens. The
        // callback writes preferences and shows a new ID number; the other views keep what
        // onCreate rendered.
        userApi.getUserInfo(AppPreferences.getAuthToken())
                .enqueue(userInfoCallback)
    }

    /**
     * Either phone flow ending with RESULT_OK closes this screen. onResume does not redraw the
     * phone row, so the old number would otherwise stay on screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 229: phone set up, 230: phone changed
        if (requestCode == 229 && resultCode == RESULT_OK) {
            finish()
        } else if (requestCode == 230 && resultCode == RESULT_OK){
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the toast dialog so it does not stay open once the activity is gone.
        toast.dismiss()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    inner class LogoutClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            MobclickAgent.onEvent(this@UserDetailActivity, "user_detail_logout")
            HomeInnAlertDialog(this@UserDetailActivity).setContent(R.string.warning_user_cancel)
                    .setFirstButton(R.string.label_cancel, null)
                    .setSecondButton(R.string.label_yes, ConfirmLogoutListener())
                    .show()
        }

        /**
         * Clears the stored user and sets RESULT_OK before leaving, so the result reaches the
         * caller when the screen closes. The cancel button has no listener and only closes the
         * dialog.
         */
        inner class ConfirmLogoutListener : View.OnClickListener {
            override fun onClick(v: View?) {
                AppPreferences.clearUser(this@UserDetailActivity)
                setResult(Activity.RESULT_OK)
                onBackPressed()

            }

        }
    }

    inner class UserInfoCallback : Callback<ApiResponse<MemberInfo>> {
        override fun onResponse(call: Call<ApiResponse<MemberInfo>>?, response: Response<ApiResponse<MemberInfo>>?) {
            // An unsuccessful HTTP status or a body without data is ignored without any message;
            // only onFailure tells the user.
            if (response != null && response.isSuccessful && response.body()?.data != null) {
                val member = response.body()?.data
                val token = AppPreferences.getAuthToken()
                // keep the stored token when the server returns none
                if (member != null && token != null && member.auth_token.isEmpty()) {
                    member.auth_token = token
                }
                if (member != null && member.auth_token.isNotEmpty()) {
                    // The fresh member is merged onto the stored record rather than stored as is.
                    // An ID number given on its own screen shows here, and the ID row then opens
                    // the web page.
                    userInfo = AppPreferences.setUserData(Utils.copyMemberFields(AppPreferences.getUserData(), member, 0))
                    if (!userInfo!!.ctf_code.isNullOrEmpty()) {
                        user_card_text.text = Utils.maskRange(3, 15, userInfo!!.ctf_code)
                    }
                }
            }
        }

        /**
         * Reached when the request could not complete at all, for example with no network. The
         * stored record and the screen stay as they were.
         */
        override fun onFailure(call: Call<ApiResponse<MemberInfo>>?, t: Throwable?) {
            toast.showMessageRes(R.string.label_api_no_response)
        }

    }

    inner class NameClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            MobclickAgent.onEvent(this@UserDetailActivity, "user_change_name")
            // The ID row opens the same page with need_token set; only the title differs.
            val intent = Intent(this@UserDetailActivity, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.label_user_change_name))
            intent.putExtra("show_more", false)
            intent.putExtra("need_token", true)
            intent.putExtra("url_data", "https://identity.example/os/web/identify/identityPc.html?auth_code=%1\$s&client_info=android")
            startActivity(intent)
        }

    }

    inner class CtfClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            MobclickAgent.onEvent(this@UserDetailActivity, "user_change_ctf")
            // Reads userInfo, which the resume callback may have replaced. An empty ID opens
            // UpdateCtfActivity without a request code, so the return is handled only by the next
            // onResume.
            if (userInfo!!.ctf_code.isNullOrEmpty()) {
                val intent = Intent(this@UserDetailActivity, UpdateCtfActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this@UserDetailActivity, WebViewActivity::class.java)
                intent.putExtra("web_title", getString(R.string.label_user_change_ctf))
                intent.putExtra("show_more", false)
                intent.putExtra("need_token", true)
                intent.putExtra("url_data", "https://identity.example/os/web/identify/identityPc.html?auth_code=%1\$s&client_info=android")
                startActivity(intent)
            }
        }
    }

    inner class PhoneClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            MobclickAgent.onEvent(this@UserDetailActivity, "user_change_phone")
            // The request code depends on the branch: 230 for an existing phone and 229 for none.
            // onActivityResult closes this screen after either one.
            if (!userInfo!!.phone.isNullOrEmpty()) {
                val intent = Intent(this@UserDetailActivity, PhoneDetailActivity::class.java)
                startActivityForResult(intent, 230)
            } else {
                val intent = Intent(this@UserDetailActivity, PhoneChangeActivity::class.java)
                startActivityForResult(intent, 229)
            }
        }
    }

    inner class ChangePwdClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            MobclickAgent.onEvent(this@UserDetailActivity, "user_detail_change_pwd")
            // Started without a request code, so nothing on this screen reacts when it returns.
            val intent = Intent(this@UserDetailActivity, ChangePwdActivity::class.java)
            startActivity(intent)
        }

    }

    inner class RuleClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            MobclickAgent.onEvent(this@UserDetailActivity, "user_detail_rule")
            // Unlike the name and ID pages, no need_token extra is passed, and the address is
            // built from ServiceFactory.mobileBaseUrl.
            val intent = Intent(this@UserDetailActivity, WebViewActivity::class.java)
            intent.putExtra("web_title", getString(R.string.label_user_member_info))
            intent.putExtra("show_more", false)
            intent.putExtra("url_data", ServiceFactory.mobileBaseUrl + "users/v6_member_regulations")
            startActivity(intent)
        }

    }
}
