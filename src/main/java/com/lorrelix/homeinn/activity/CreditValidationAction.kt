package com.lorrelix.homeinn.activity

import android.content.Intent

import com.lorrelix.homeinn.alicredit.AliCreditValidActivity

/**
 * Credit dialog confirmation: when credit is off, starts AliCreditValidActivity
 * for validation; otherwise switches credit off on the adapter.
 */
internal class CreditValidationAction(private val activity: OrderSubmitActivity, private val value: Boolean) : () -> Unit {
    override fun invoke() {
        // When value is false, credit must first be validated in AliCreditValidActivity, which
        // reports back under reqRefresh.
        if (!value) {
            val intent = Intent(activity, AliCreditValidActivity::class.java)
            val adapter = activity.adapter
            intent.putExtra("name", adapter.userName)
            // Throws if the adapter has no user.
            intent.putExtra("code", adapter.user!!.ctf_code)
            intent.putExtra("price", adapter.computeTotalPrice())
            activity.startActivityForResult(intent, OrderSubmitActivity.reqRefresh)
        } else {
            // value is true here, so this always switches credit off.
            activity.adapter.setCreditEnabled(!value)
        }
    }
}
