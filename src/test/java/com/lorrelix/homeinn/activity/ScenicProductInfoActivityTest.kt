package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonParser
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.JsonServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScenicProductInfoActivityTest {

    private val server = JsonServer { exchange ->
        val data = when (exchange.requestURI.path) {
            "/api/v4/scenics/product_info" -> """[{"name":"成人票","goods_id":"G1","price":"50","status":"1","notice":{}}]"""
            "/api/v4/scenics/goods_info" -> """[{"date":"2030-03-14","price":"50","stock":0},{"date":"2030-03-15","price":"50","stock":9}]"""
            else -> "null"
        }
        """{"result_code":0,"data":$data}"""
    }

    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() = server.stop()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text && isShown -> this
        this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).withText(text) }.firstOrNull()
        else -> null
    }

    // the list row (of the tickets or of a month's days) that holds the text
    private fun Activity.row(text: String): View? {
        var view = window.decorView.withText(text) ?: return null
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    @Test
    fun datedTicketsAreChosenWithTheirCountAndGoIntoTheOrder() {
        val intent = Intent().putExtra("product_id", "P1").putExtra("product_name", "欢乐谷")
        val activity = Robolectric.buildActivity(ScenicProductInfoActivity::class.java, intent).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        fun tap(id: Int, times: Int = 1) = repeat(times) { activity.findViewById<View>(id).performClick() }
        val calendar = activity.findViewById<View>(R.id.layout_ticket_date)

        waitFor { activity.row("成人票") != null }
        activity.row("成人票")!!.performClick()
        waitFor { activity.row("15") != null }
        assertEquals("已售罄", activity.row("14")!!.findViewById<TextView>(R.id.txt_status).text)
        activity.row("15")!!.performClick()

        // The count stops at zero, and nothing is added with none.
        tap(R.id.btn_dec, 3)
        assertEquals("0", text(R.id.txt_ticket_num))
        tap(R.id.btn_scenic_product)
        assertTrue(calendar.isShown)
        tap(R.id.btn_add, 2)
        tap(R.id.btn_scenic_product)
        waitFor { activity.row("2030-03-15") != null }

        assertFalse(calendar.isShown)
        assertEquals("50 x 2张", activity.row("2030-03-15")!!.findViewById<TextView>(R.id.txt_ticket_total).text)
        assertEquals("已选 2 张, 共¥100.0 ", text(R.id.txt_scenic_product_total))
        assertEquals("确认", text(R.id.btn_scenic_product))

        // Confirming asks for the traveller; the order goes back with the chosen tickets.
        tap(R.id.btn_scenic_product)
        val form = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TravelerAddActivity::class.java.name, form.intent.component!!.className)
        shadowOf(activity).receiveResult(form.intent, Activity.RESULT_OK,
                Intent().putExtra("traveller_name", "张三").putExtra("traveller_phone", "13800138000"))
        assertTrue(activity.isFinishing)
        val order = JsonParser().parse(shadowOf(activity).resultIntent.getStringExtra("json")).asJsonObject
        assertEquals("P1", order["product_id"].asString)
        val goods = order["goods"].asJsonArray.single().asJsonObject
        assertEquals(listOf("G1", "2030-03-15", "2", "张三"),
                listOf("goods_id", "visit_date", "amount", "name").map { goods[it].asString })
    }
}
