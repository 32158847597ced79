package com.lorrelix.homeinn.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GiftCardListTest {
    @get:Rule
    val server = RecordingServer()

    private fun open(type: Int): GiftCardListActivity {
        server.answer("/api/v4/giftcards/decode", """{"result_code":0,"data":{"cards":[
            {"status":0,"end_date":"2030-01-01","value":"100","card_attr":"V"},
            {"status":3,"end_date":"2030-01-01","value":"50","card_attr":"P"}]}}""")
        val intent = Intent(RuntimeEnvironment.getApplication(), GiftCardListActivity::class.java)
                .putExtra("order_no", "G1").putExtra("type", type)
        val activity = Robolectric.buildActivity(GiftCardListActivity::class.java, intent).setup().get()
        server.waitFor { findAll(activity.window.decorView, R.id.card_value).size == 2 }
        return activity
    }

    private fun texts(activity: GiftCardListActivity, id: Int) =
            findAll(activity.window.decorView, id).map { (it as TextView).text.toString() }

    @Test
    fun receiveModeOffersTheCardsNotYetReceived() {
        val activity = open(0)
        assertEquals(listOf("100元", "50元"), texts(activity, R.id.card_value))
        assertEquals(listOf("电子卡", "实体卡"), texts(activity, R.id.card_type))
        val buttons = findAll(activity.window.decorView, R.id.btn_receive)
        assertTrue(buttons[0].isEnabled)
        assertFalse(buttons[1].isEnabled)
        assertEquals(activity.getString(R.string.label_receive), (buttons[1] as TextView).text)
        assertTrue(findAll(activity.window.decorView, R.id.layout_pwd).all { it.visibility == View.GONE })
    }

    @Test
    fun passwordModeShowsStatusAndExpiry() {
        val activity = open(1)
        assertTrue(findAll(activity.window.decorView, R.id.btn_receive).all { it.visibility == View.GONE })
        assertTrue(findAll(activity.window.decorView, R.id.layout_pwd).all { it.visibility == View.VISIBLE })
        assertEquals(listOf("待领取", "已领取"), texts(activity, R.id.card_status))
        assertEquals(listOf(View.VISIBLE, View.GONE), findAll(activity.window.decorView, R.id.layout_use_date).map { it.visibility })
        assertEquals("至2030-01-01", texts(activity, R.id.use_date)[0])
    }
}
