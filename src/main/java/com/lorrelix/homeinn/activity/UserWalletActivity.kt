/*
 * Shows the user's wallet screen and links each wallet row to its own screen. On create it asks
 * the server about the wallet password. When the answer is successful with result_code 0, it opens
 * the password setting screen under request 513 and waits for the result. A RESULT_OK from that
 * screen makes the wallet sections visible, and any other result closes this screen. Every
 * onResume rereads the cached member data and splits the balance into a content part and a promo
 * part.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.api.UserAPIService
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.dialog.WebViewDialog
import com.lorrelix.homeinn.model.ApiResponse
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.util.AppPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserWalletActivity: BaseActivity() {

    private lateinit var inflater: LayoutInflater
    private lateinit var userApi: UserAPIService
    private lateinit var loadingDialog: ToastDialog
    private lateinit var pkgDialog: WebViewDialog

    private var walletInfo: MemberInfo? = null
    private var requesting: Boolean = false

    /**
     * Handles the wallet password check started in onCreate, and both paths restore the content
     * state that onCreate set to loading.
     */
    inner class CheckPwdCallback: Callback<ApiResponse<Any>> {
        override fun onFailure(call: Call<ApiResponse<Any>>?, t: Throwable?) {
            showState(STATE_CONTENT)
            resetRequesting()
        }

        /**
         * Only a successful HTTP response whose body has result_code 0 opens the password setting
         * screen, with type 1 and request code 513; any other outcome just leaves the current
         * content showing.
         */
        override fun onResponse(call: Call<ApiResponse<Any>>?, response: Response<ApiResponse<Any>>?) {
            if (response?.isSuccessful == true) {
                response.body()?.let {
                    if (it.result_code == 0) {
                       startActivityForResult(Intent(this@UserWalletActivity, WalletPwdSettingActivity::class.java).putExtra("type", 1), 513)
                    }
                }
            }
            showState(STATE_CONTENT)
            resetRequesting()
        }

    }

    private val checkPwdCallback: CheckPwdCallback = CheckPwdCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_wallet)
        setBackIconWhite()

        inflater = LayoutInflater.from(this)
        loadingDialog = ToastDialog(this)
        // This first read lets the add button pass a balance before onResume refreshes walletInfo;
        // a missing balance is passed as 0.
        walletInfo = AppPreferences.getUserData()
        userApi = ServiceFactory.getUserService()
        pkgDialog = WebViewDialog(this).title(getString(R.string.label_wallet_red_desp))
                .url(ServiceFactory.appBaseUrl + "api/v4/static_pages/about_red_packet")
        findViewById<ImageButton>(R.id.promo_desp_btn).setOnClickListener {
            MobclickAgent.onEvent(this, "wallet_pkg_info")
            pkgDialog.show()
        }
        findViewById<LinearLayout>(R.id.show_wallet_detail_layout).setOnClickListener {
            MobclickAgent.onEvent(this, "wallet_detail")
            startActivity(Intent(this, UserWalletDetailActivity::class.java))
        }
        findViewById<TextView>(R.id.add_wallet_btn).setOnClickListener {
            MobclickAgent.onEvent(this, "wallet_add")
            startActivity(Intent(this, WalletAddActivity::class.java).putExtra("price", walletInfo?.balance ?: 0))
        }
        findViewById<LinearLayout>(R.id.change_wallet_pwd_layout).setOnClickListener {
            MobclickAgent.onEvent(this, "wallet_set_pwd")
            startActivity(Intent(this, WalletPwdSettingActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.gift_layout).setOnClickListener {
            MobclickAgent.onEvent(this, "wallet_gift")
            startActivity(Intent(this, GiftCardActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.bank_card_layout).setOnClickListener {
            startActivity(Intent(this, UserUnionActivity::class.java))
        }
        // Shows loading until CheckPwdCallback answers.
        showState(STATE_LOADING)
        requesting = true
        userApi.checkWalletPwd(AppPreferences.getAuthToken()).enqueue(checkPwdCallback)

    }

    /**
     * Handles request 513 from CheckPwdCallback, so the wallet sections appear only after the
     * password screen reports RESULT_OK; cancelling it closes the wallet entirely.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 513) {
            if (resultCode == RESULT_OK) {
                findViewById<FrameLayout>(R.id.wallet_header)?.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.wallet_option_layout)?.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.layout_wallet_detail_and_add).visibility = View.VISIBLE
            } else {
                finish()
            }

        }
    }

    /**
     * Runs after onCreate and again on each return from the wallet screens, so the balances shown
     * track the latest data in AppPreferences.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        walletInfo = AppPreferences.getUserData()
        findViewById<TextView>(R.id.content_num_text)?.let {
            it.text = getString(R.string.balance_format, walletInfo?.balance ?: 0)
        }
        findViewById<LinearLayout>(R.id.gift_layout)?.let {
            it.visibility = if (walletInfo?.gift_switch == true) View.VISIBLE else View.GONE
        }
        var balance = walletInfo?.balance ?: 0
        var promoBalance = walletInfo?.red_packet ?: 0
        // A negative red_packet counts as 0, so it can neither raise the content part nor show
        // below zero.
        if (promoBalance < 0) {
            promoBalance = 0
        }

        // The content part is the balance minus the promo part, floored at 0. For example, a
        // balance of 100 with red_packet 30 gives 70 and 30, while a balance of 20 with red_packet
        // 50 gives 0 and 50.
        var contentBalance = balance - promoBalance
        if (contentBalance < 0) {
            contentBalance = 0
        }

        findViewById<TextView>(R.id.wallet_content_value)?.let {
            it.text = getString(R.string.balance_format, contentBalance)
        }
        findViewById<TextView>(R.id.wallet_promo_value)?.let {
            it.text = getString(R.string.balance_format, promoBalance)
        }
    }

    private fun resetRequesting() {
        requesting = false
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
