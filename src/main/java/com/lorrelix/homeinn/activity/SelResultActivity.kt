/*
 * Shows the outcome of a room selection, using the order status, order code and room number from
 * the intent extras. Status "P" gets a done button and a back action that goes to the home tab.
 * Status "W" or "R" gets a pay-now button, and back opens backAlert, which offers going home or
 * paying. Any other status hides the tips and goes home. backAlert is built in onCreate before
 * onBackPressed can need it.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnAlertDialog
import kotlinx.android.synthetic.main.activity_sel_result.*

class SelResultActivity : BaseActivity() {

    // Shown only when back is pressed with status "W" or "R".
    private lateinit var backAlert: HomeInnAlertDialog
    private lateinit var code: String
    private lateinit var status: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sel_result)
        // Missing extras become empty strings; an empty status falls into the else branches.
        status = intent.getStringExtra("order_status") ?: ""
        code = intent.getStringExtra("order_code") ?: ""
        backAlert = HomeInnAlertDialog(this)
                .cancelable(true)
                .cancelOutside(true)
                .setContent(R.string.label_sel_room_unpay)
                .setFirstButton(R.string.label_back, View.OnClickListener {
                    // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing MainActivity
                    // in the task, and the extra picks the home tab.
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("frag_type", com.bthhotels.rulv.R.id.main_tab_home)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                })
                .setSecondButton(R.string.label_to_pay, View.OnClickListener {
                    // Opens payment for this order marked as a new order; this screen is not
                    // finished.
                    val intent = Intent(this, OrderPayActivity::class.java)
                    intent.putExtra("is_new_order", true)
                    intent.putExtra("order_code", code)
                    startActivity(intent)
                })
        when (status) {
            "P" -> {
                //已支付
                sel_tips.text = getString(R.string.label_sel_room_payed)
                sel_tips.visibility = View.VISIBLE
                next_btn.text = getString(R.string.label_done)
                // Done goes through onBackPressed, so it also ends up on the home tab.
                next_btn.setOnClickListener {
                    MobclickAgent.onEvent(this, "self_select_success_done")
                    onBackPressed()
                }
            }
            "W", "R" -> {
                //待支付
                sel_tips.text = getString(R.string.label_sel_room_unpay)
                sel_tips.visibility = View.VISIBLE
                next_btn.text = getString(R.string.label_pay_now)
                // Pay now starts OrderPayActivity without finishing this screen.
                next_btn.setOnClickListener {
                    MobclickAgent.onEvent(this, "self_select_success_pay")
                    val intent = Intent(this, OrderPayActivity::class.java)
                    intent.putExtra("is_new_order", true)
                    intent.putExtra("order_code", code)
                    startActivity(intent)
                }
            }
            else -> {
                sel_tips.text = getString(R.string.label_sel_room_unpay)
                sel_tips.visibility = View.GONE
                next_btn.text = getString(R.string.label_done)
                next_btn.setOnClickListener {
                    onBackPressed()
                }
            }
        }
        // The room number extra is filled into the room_code_format string.
        sel_des_des.text = getString(R.string.room_code_format, intent.getStringExtra("room_num"))
    }

    override fun onBackPressed() {
        // With status "W" or "R", back does not close this screen; it only shows the dialog, whose
        // buttons start other activities.
        when (status) {
            "W", "R" -> {
                //待支付
                backAlert.show()
            }
            "P" -> {
                //已支付
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("frag_type", com.bthhotels.rulv.R.id.main_tab_home)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                // Finishes this activity after MainActivity has been started.
                super.onBackPressed()
            }
            else -> {
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("frag_type", com.bthhotels.rulv.R.id.main_tab_home)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                super.onBackPressed()
            }
        }
    }
}
