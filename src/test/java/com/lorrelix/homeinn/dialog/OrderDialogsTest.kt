package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelix.homeinn.LocalServer
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.base.toast.ProgressDialog
import com.lorrelix.homeinn.base.toast.ToastDialog
import com.lorrelix.homeinn.model.BookingInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The dialogs of the booking form: credit, points deduction and the points-payment SMS check. */
@RunWith(RobolectricTestRunner::class)
class OrderDialogsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun creditDialogOffersToJoinOrLeaveAndRunsTheChoiceBeforeClosing() {
        var runs = 0
        val dialog = CreditDialog(activity)
        val button = dialog.credit(false) { runs++ }.also { it.show() }.findViewById<TextView>(R.id.right_btn)
        assertEquals("立即参与", button.text.toString())

        button.performClick()
        assertEquals(1, runs)
        assertFalse(dialog.isShowing)
        assertEquals("不参与", dialog.credit(true).findViewById<TextView>(R.id.right_btn).text.toString())
    }

    @Test
    fun scoreDialogListsOnlyAffordableOptionsUnderTheirOwnIndex() {
        var chosen: Int? = null
        val dialog = OrderScoreDialog(activity) { chosen = it }
        val options = arrayOf(10 to 1000, 50 to 5000, 20 to 2000).map { (price, score) ->
            BookingInfo().ScorePrice().also { it.price = price; it.score = score }
        }.toTypedArray()
        dialog.setScoreOption(options, 3000, 30, 0)
        dialog.show()

        val rows = dialog.findViewById<LinearLayout>(R.id.score_container)
        assertEquals(listOf(0, 2, -1), (0 until rows.childCount).map { rows.getChildAt(it).tag })
        assertEquals("使用2000积分抵扣20元", rows.getChildAt(1).findViewById<TextView>(R.id.score_name_text).text.toString())
        assertTrue(rows.getChildAt(0).findViewById<View>(R.id.checker).isSelected)

        rows.getChildAt(1).performClick()
        assertFalse(rows.getChildAt(0).findViewById<View>(R.id.checker).isSelected)
        dialog.findViewById<View>(R.id.btn_done).performClick()
        assertEquals(2, chosen)
    }

    @Test
    fun scoreValidDialogSendsACodeThenWaitsAndBooksOnlyWithACode() {
        val server = LocalServer("""{"result_code":0}""", """{"result_code":1}""")
        try {
            val toast = ToastDialog(activity)
            val booked = ArrayList<String>()
            val dialog = ScoreValidDialog(activity)
                    .initContent(toast, ProgressDialog(activity), ServiceFactory.getOrderService())
                    .book { booked.add(it) }
            dialog.show()
            val getCode = dialog.findViewById<TextView>(R.id.get_valid_btn)
            val next = dialog.findViewById<View>(R.id.next_btn)

            dialog.findViewById<EditText>(R.id.code_input).setText("  ")
            next.performClick()
            assertTrue(booked.isEmpty())
            assertEquals("请输入验证码", toast.findViewById<TextView>(com.lorrelix.homeinn.base.R.id.toast_content).text.toString())

            getCode.performClick()
            LocalServer.waitFor { getCode.text.toString() == "60秒后重新获取" }
            assertFalse(getCode.isEnabled)
            assertEquals("/api/v3/users/score_code", server.requests[0].first)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertEquals("59秒后重新获取", getCode.text.toString())

            dialog.findViewById<EditText>(R.id.code_input).setText(" 482916 ")
            next.performClick()
            assertEquals(listOf("482916"), booked)

            // A refused send gives the button back at once.
            dialog.dismiss()
            ScoreValidDialog(activity).initContent(toast, ProgressDialog(activity), ServiceFactory.getOrderService()).apply {
                show()
                val button = findViewById<TextView>(R.id.get_valid_btn)
                button.performClick()
                LocalServer.waitFor { button.isEnabled }
                assertEquals("获取验证码", button.text.toString())
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun tellDialogShowsTheHotelRowOnlyWithANumberAndDialsIt() {
        val dialog = TellDialog(activity).setHotelTell(null)
        dialog.show()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.hotel_tell_layout).visibility)

        dialog.setHotelTell("021-61234567").findViewById<View>(R.id.hotel_tell_layout).performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:021-61234567", dial.dataString)
        assertFalse(dialog.isShowing)
    }
}
