package com.lorrelix.homeinn.alicredit

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.lorrelix.homeinn.LocalServer
import com.lorrelix.homeinn.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The credit-stay check of the booking form and the credit authorisation page of the pay screen. */
@RunWith(RobolectricTestRunner::class)
class AliCreditTest {

    private var server: LocalServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun valid(code: String?) = Robolectric.buildActivity(AliCreditValidActivity::class.java,
            Intent().putExtra("name", "张三").putExtra("code", code).putExtra("price", 358)).setup().get()

    @Test
    fun theCheckSendsNameAndPriceAndOnlyAPassReportsBack() {
        server = LocalServer("""{"result_code":1,"result":"信用分不足"}""", """{"result_code":0}""")
        val activity = valid("310101199001011234")
        assertEquals("310************234", activity.findViewById<TextView>(R.id.valid_code_text).text.toString())
        val result = activity.findViewById<TextView>(R.id.valid_result_text)
        val done = activity.findViewById<Button>(R.id.btn_done)

        activity.findViewById<View>(R.id.valid_btn).performClick()
        LocalServer.waitFor { result.text.isNotEmpty() }
        assertEquals("信用分不足", result.text.toString())
        assertEquals(mapOf("name" to "张三", "price" to "358", "auth_token" to "", "client_info" to "android"),
                server!!.requests[0].second)
        done.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.valid_content_layout).visibility)
        assertFalse(activity.isFinishing)

        activity.findViewById<View>(R.id.valid_btn).performClick()
        LocalServer.waitFor { result.text.toString() == "恭喜您，已通过信用住资格验证" }
        done.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun withoutAnIdNumberTheCheckCannotStart() {
        val activity = valid(null)
        assertFalse(activity.findViewById<View>(R.id.valid_btn).isEnabled)
        assertEquals("请先完善证件信息", activity.findViewById<TextView>(R.id.valid_code_text).text.toString())
    }

    @Test
    fun theAuthorisationPageIsTheOneTheServerNamesForTheOrder() {
        server = LocalServer("""{"result_code":0,"result":"http://127.0.0.1/credit/auth?id=7"}""")
        val activity = Robolectric.buildActivity(AliCreditWebActivity::class.java,
                Intent().putExtra("order_code", "H2024001").putExtra("price", 358).putExtra("web_title", "信用住")).setup().get()
        val web = activity.findViewById<WebView>(R.id.web_view)

        LocalServer.waitFor { shadowOf(web).lastLoadedUrl != null }
        assertEquals("http://127.0.0.1/credit/auth?id=7", shadowOf(web).lastLoadedUrl)
        assertEquals("/api/v5/ali_credit", server!!.requests[0].first)
        assertEquals(mapOf("return_url" to "homeinns://alicredit", "order_code" to "H2024001", "price" to "358",
                "auth_token" to "", "client_info" to "android"), server!!.requests[0].second)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.web_view_layout).visibility)
    }
}
