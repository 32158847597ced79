/*
 * Shows one gift card's details from intent extras: number, type, value and a date. The layout is
 * reused with its password, use-status and receive-button rows hidden, and its end-date label is
 * relabelled as the receive date.
 */
package com.lorrelix.homeinn.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.BaseActivity

class GiftCardDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift_card_detail)

        val card_no = intent.getStringExtra("card_no")
        val card_type = intent.getStringExtra("card_type")
        // A missing "value" extra shows as "0元".
        val value = intent.getIntExtra("value", 0)
        val card_date = intent.getStringExtra("card_date")

        (findViewById<TextView>(R.id.card_no)).setText(card_no)
        // Kotlin's == is null-safe, so a null or any other card_type falls to the plain card
        // label; only "V" shows the e-card label.
        if (card_type == "V") {
            (findViewById<TextView>(R.id.card_type)).setText(getString(R.string.label_e_card))
        } else {
            (findViewById<TextView>(R.id.card_type)).setText(getString(R.string.label_card))
        }
        (findViewById<TextView>(R.id.card_value)).setText(value.toString() + "元")
        (findViewById<LinearLayout>(R.id.layout_pwd)).setVisibility(View.GONE)
        (findViewById<LinearLayout>(R.id.layout_use_status)).setVisibility(View.GONE)
        (findViewById<TextView>(R.id.btn_receive)).setVisibility(View.GONE)
        (findViewById<TextView>(R.id.use_date)).setText(card_date)
        (findViewById<TextView>(R.id.end_date_text)).setText(getString(R.string.label_receive_date))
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
