/*
 * Shows the result of a credit payment that comes back into the app as a URI. The isSuccess query
 * parameter picks the success or failure layout. On failure, the errorCode parameter is looked up
 * in a table of localized messages. On success, going back also opens the order list, and both the
 * next button and the system back key go through onBackPressed, so they share that behaviour.
 */
package com.lorrelix.homeinn.alicredit

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.UserOrderActivity
import com.lorrelix.homeinn.base.BaseActivity
import kotlinx.android.synthetic.main.activity_alipay_suc.*

/**
 * 信用支付成功|失败显示界面
 */
class AliCreditActivity : BaseActivity() {
    // Set once in onCreate and read again in onBackPressed to decide whether the order list is
    // opened after this screen closes.
    private var paySuccess = false
    // Filled in onCreate rather than at declaration because getString needs the activity's
    // resources.
    private val errorMessages = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alipay_suc)
        val uri = intent.data

        // A missing isSuccess parameter gives false, so that URI shows the failure screen. A value
        // of "false" or "0", in any case, also gives false, and any other value gives true.
        paySuccess = uri.getBooleanQueryParameter("isSuccess", false)

        // Null when the URI has no errorCode. That null simply misses the lookup in the message
        // table below.
        val error = uri.getQueryParameter("errorCode")

        "get uri = ${uri.toString()}"

        // 错误编码对应的提示
        errorMessages.apply {
            // Keys must match the incoming error codes exactly. A code that is not in this table
            // shows no description.
            put("REASON_CODE_NO_CERTIFIE", getString(R.string.label_alicredit_error_01))
            put("REASON_CODE_ALIPAY_SESAME_SCORE_NOT_ENOUGH", getString(R.string.label_alicredit_error_02))
            // 未绑定快捷支付
            put("REASON_CODE_NO_BOUND_FAST_PAYMENT", getString(R.string.label_alicredit_error_03))
            put("REASON_CODE_TRADE_CHECK_IN_NAME_BLACK_USER", getString(R.string.label_alicredit_error_04))
            // 余额不足
            put("REASON_CODE_REMAINING_AMOUNT_NOT_ENOUGH", getString(R.string.label_alicredit_error_05))
            // 外部交易单号未结清
            put("REASON_CODE_UNSETTLE_ORDER", getString(R.string.label_alicredit_error_06))
            put("REASON_CODE_RISK_USER", getString(R.string.label_alicredit_error_07))
            // 身份错误
            put("REASON_CODE_ERROR_USER", getString(R.string.label_alicredit_error_08))
            put("REASON_CODE_ERROR_HOTEL", getString(R.string.label_alicredit_error_09))
            // 系统错误
            put("REASON_CODE_SYSTEM_ERROR", getString(R.string.label_alicredit_error_10))
            // 下单失败
            put("REASON_CODE_CREATE_ORDER_FAIL", getString(R.string.label_alicredit_error_11))
            // TOKEN失败
            put("REASON_CODE_TOKEN_CHECK_FAIL", getString(R.string.label_alicredit_error_12))
            // 超出晚数限制
            put("REASON_CODE_EXCEED_UPPER_BOOKING_NIGHTS", getString(R.string.label_alicredit_error_13))
        }

        if (paySuccess) {
            result_icon.setImageResource(R.drawable.pay_suc_tag)
            top_title.setText(R.string.label_alicredit_success)
            pay_des.setText(R.string.label_alicredit_success_title)
            pay_des_des.setText(R.string.label_alicredit_success_des)

            back_main_btn.visibility = View.VISIBLE
            back_main_btn.setOnClickListener {
                val backToMain = Intent(this@AliCreditActivity, MainActivity::class.java)
                // frag_type tells MainActivity which tab to select. CLEAR_TOP closes the
                // activities above an existing MainActivity in the task, so the user lands back on
                // it.
                backToMain.putExtra("frag_type", com.bthhotels.rulv.R.id.main_tab_home)
                backToMain.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(backToMain)
            }
            next_btn.setText(R.string.label_to_order_detail)
            next_btn.setOnClickListener {
                // Going through onBackPressed closes this screen and, because paySuccess is true,
                // then opens the order list.
                onBackPressed()
            }
        } else {
            result_icon.setImageResource(R.drawable.failed_icon)
            top_title.setText(R.string.label_alicredit_failed)
            pay_des.setText(R.string.label_alicredit_failed_title)
            // An absent or unknown code makes the lookup null, so the description is set to an
            // empty string instead.
            pay_des_des.setText(if (errorMessages.get(error) != null) errorMessages.get(error) else "")

            back_main_btn.visibility = View.GONE
            next_btn.setText(R.string.label_to_pay_again)
            // On failure, onBackPressed only closes this screen, which returns the user to the
            // previous screen to pay again.
            next_btn.setOnClickListener {
                onBackPressed()
            }
        }
    }

    override fun onBackPressed() {
        // This screen is finished first. On success the order list is then started with the
        // special_back extra, and CLEAR_TOP clears any activities above an existing order list in
        // the task.
        super.onBackPressed()
        if (paySuccess) {
            val orderList = Intent(this, UserOrderActivity::class.java)
            orderList.putExtra("special_back", true)
            orderList.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(orderList)
        }
    }
}
