/*
 * Confirms a completed gift card payment, showing the amount passed in the "price" extra and
 * offering a link to the order details. Both the detail link and the done or back paths start a
 * new screen and finish this one, so it is never returned to.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.BaseActivity

import kotlinx.android.synthetic.main.activity_giftcard_success.*

class GiftCardSuccessActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_giftcard_success)
        // The price defaults to 0 when the extra is missing, so a price of 50 shows "支付金额：50元".
        pay_price.text = "支付金额：" + intent.getIntExtra("price", 0) + "元"
        val orderNo = intent.getStringExtra("order_no")
        order_detail.setOnClickListener {
            MobclickAgent.onEvent(this, "gift_bill_detail")
            startActivity(
                    Intent(this@GiftCardSuccessActivity, GiftCardOrderDetailActivity::class.java)
                            .putExtra("order_no", orderNo)
            )
            // Finishing here keeps back on the detail screen from landing on this confirmation
            // again.
            finish()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_pay_success, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.done -> {
                // Routing Done through onBackPressed makes both exits log the same event and land
                // on GiftCardActivity.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Skips super, so the default back behaviour never runs; instead a fresh GiftCardActivity is
    // started.
    override fun onBackPressed() {
        MobclickAgent.onEvent(this, "gift_bill_done")
        startActivity(Intent(this, GiftCardActivity::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
