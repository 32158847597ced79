package com.lorrelix.homeinn.activity

import android.content.Intent
import android.content.pm.PackageInfo
import com.alipay.PayHelper
import com.lorrelix.homeinn.RecordingServer
import com.lorrelix.homeinn.model.Order2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An order paid with Alipay: the installed-app check, then the payment's own answer. */
@RunWith(RobolectricTestRunner::class)
class AliPayActivityTest {

    @get:Rule
    val server = RecordingServer()

    @After
    fun unpaid() {
        PayHelper.setPaid(false)
    }

    private val order = Order2().apply { order_code = "H2024001"; pay_info.pending_pay = 358 }

    private fun pay() = Robolectric.buildActivity(AliPayActivity::class.java,
            Intent().putExtra("order_item", order)).setup().get()

    @Test
    fun onlyAPaidAnswerFromAlipayLeadsToTheSuccessScreen() {
        val notInstalled = pay()
        server.waitFor { notInstalled.isFinishing }
        assertTrue(server.requests.isEmpty())

        shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        server.answer("/api/v5/alipay/sign", """{"result_code":0,"result":"partner=1&sign=x","data":{"price":358,"sign":"x"}}""")
        val unpaid = pay()
        server.waitFor { unpaid.isFinishing }
        assertEquals("358", server.posted("/api/v5/alipay/sign")[0].form["price"])
        assertNull(shadowOf(unpaid).nextStartedActivity)

        PayHelper.setPaid(true)
        val paid = pay()
        server.waitFor { shadowOf(paid).peekNextStartedActivity() != null }
        val success = shadowOf(paid).nextStartedActivity
        assertEquals(PaySuccessActivity::class.java.name, success.component!!.className)
        assertEquals("H2024001", success.getStringExtra("order_code"))
    }
}
