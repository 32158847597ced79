package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.InvoiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InvoiceFormTest {
    @get:Rule
    val server = RecordingServer()

    @Test
    fun personalTitleMustNotBeBlank() {
        val activity = Robolectric.buildActivity(UserInvoiceAddActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_invoice_normal_person).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.invoice_tax_layout).visibility)

        activity.findViewById<EditText>(R.id.invoice_header_text).setText("   ")
        activity.findViewById<View>(R.id.right_btn).performClick()
        assertEquals(activity.getString(R.string.warning_not_complete_input), toastText())

        activity.findViewById<EditText>(R.id.invoice_header_text).setText(" 张三 ")
        activity.findViewById<View>(R.id.right_btn).performClick()
        server.waitFor { activity.isFinishing || server.requests.isNotEmpty() }
        val sent = server.posted("/api/v4/invoices").single().form
        assertEquals("张三", sent["invoice_head"])
        assertEquals("1", sent["type"])
    }

    @Test
    fun specialInvoiceGroupsTheBankAccountAndSendsItsDigits() {
        val activity = Robolectric.buildActivity(UserInvoiceAddActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_invoice_special).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.invoice_bank_layout).visibility)
        activity.findViewById<EditText>(R.id.invoice_header_text).setText("某 公司")
        activity.findViewById<EditText>(R.id.invoice_tax_text).setText("91310000")
        activity.findViewById<EditText>(R.id.invoice_bank_text).setText("工商银行")
        // Digits typed one by one are grouped in fours as they come.
        val account = activity.findViewById<EditText>(R.id.invoice_bank_code_text)
        "6222021234567".forEach { account.text.append(it) }
        assertEquals("6222 0212 3456 7", account.text.toString())
        activity.findViewById<View>(R.id.right_btn).performClick()
        // The address and phone are still missing.
        assertTrue(server.requests.isEmpty())

        activity.findViewById<EditText>(R.id.invoice_address_text).setText("上海")
        activity.findViewById<EditText>(R.id.invoice_phone_text).setText("021-1234")
        activity.findViewById<View>(R.id.right_btn).performClick()
        server.waitFor { server.requests.isNotEmpty() }
        val sent = server.requests.single().form
        assertEquals("某公司", sent["invoice_head"])
        assertEquals("0", sent["type"])
        assertEquals("6222021234567", sent["bank_acc"])
    }

    @Test
    fun pickingATitleHandsItBack() {
        server.answer("/api/v4/invoices", """{"result_code":0,"data":[
            {"invoice_id":"i1","type":1,"invoice_head":"某公司","tax_code":"91310000"},
            {"invoice_id":"i2","type":1,"invoice_head":"张三","tax_code":""}]}""")
        val intent = Intent(RuntimeEnvironment.getApplication(), UserInvoiceActivity::class.java).putExtra("sel_model", true)
        val activity = Robolectric.buildActivity(UserInvoiceActivity::class.java, intent).setup().get()
        server.waitFor { findAll(activity.window.decorView, R.id.text_invoice_head).size == 2 }
        val types = findAll(activity.window.decorView, R.id.text_invoice_type).map { (it as TextView).text.toString() }
        assertEquals(listOf("单位发票", "个人发票"), types)
        assertEquals(View.GONE, findAll(activity.window.decorView, R.id.text_invoice_tax)[1].visibility)
        assertEquals(View.GONE, findAll(activity.window.decorView, R.id.right_tag)[0].visibility)

        (findAll(activity.window.decorView, R.id.text_invoice_head)[1].parent.parent as View).performClick()
        assertTrue(activity.isFinishing)
        val picked = shadowOf(activity).resultIntent.getSerializableExtra("invoice_data") as InvoiceInfo
        assertEquals("i2", picked.invoice_id)
    }
}
