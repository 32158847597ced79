/*
 * Opens the wallet detail screen on its right-hand tab with the special flag, as the top-up
 * success screen does. Against a canned logs reply, it checks that the screen asks for top-up
 * records. It also checks that a record marked can_invoice shows an invoice button. Clicking that
 * button opens the invoice form carrying the record.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.RecordingServer
import com.lorrelix.homeinn.findAll
import com.lorrelix.homeinn.model.BillRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserWalletDetailActivityTest {

    @get:Rule
    val server = RecordingServer()

    @Test
    fun openedOnTheTopUpSideItListsTopUpsThatCanBeInvoiced() {
        // One record with can_invoice true and invoice_flag false, the case that should offer an
        // invoice.
        server.answer("/api/v4/wallets/logs", """{"result_code":0,"data":[{"date":"2024-05-01 10:00","name":"支付宝充值",
            "value":100,"log_seq":"L1","can_invoice":true,"invoice_flag":false,"title":"+100"}]}""")
        // As the top-up success screen opens it.
        val detail = Robolectric.buildActivity(UserWalletDetailActivity::class.java, Intent()
                .putExtra("special", true).putExtra("sel_side", com.bthhotels.rulv.R.id.content_tab_right)).setup().get()

        // The list fills only after the reply arrives, so the test polls until an invoice button
        // exists anywhere under the window's decor view.
        server.waitFor { findAll(detail.window.decorView, R.id.wallet_invoice_btn).isNotEmpty() }
        // Opening on the right-hand tab makes the logs request carry type=add.
        assertTrue(server.requests[0].query!!.contains("type=add"))
        val invoice = findAll(detail.window.decorView, R.id.wallet_invoice_btn)[0] as TextView
        assertEquals(View.VISIBLE, invoice.visibility)
        assertEquals(detail.getString(R.string.invoice_get_text), invoice.text.toString())
        invoice.performClick()
        val form = shadowOf(detail).nextStartedActivity
        assertEquals(WalletInvoiceActivity::class.java.name, form.component!!.className)
        // The record reaches the form as a Serializable BillRecord parsed from the reply,
        // identified by its log_seq.
        assertEquals("L1", (form.getSerializableExtra("trade_item") as BillRecord).log_seq)
    }
}
