/*
 * Drives the room-selection result screen through Robolectric with the extras the room picker
 * passes. Status W labels the next button as pay-now and opens the pay screen for the order as a
 * new order. Status P shows the paid tip, goes to the main screen and finishes the result screen.
 */
package com.lorrelix.homeinn.activity

import android.content.Intent
import android.widget.TextView
import com.lorrelix.homeinn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelResultActivityTest {

    /** The result screen as the room picker starts it: rooms, the order's status and its code. */
    private fun result(status: String) = Robolectric.buildActivity(SelResultActivity::class.java,
            Intent().putExtra("room_num", "101 205 ").putExtra("order_status", status)
                    .putExtra("order_code", "H2024001")).setup().get()

    @Test
    fun anOrderStillToPayIsOfferedPaymentAndAPaidOneIsDone() {
        val unpaid = result("W")
        val next = unpaid.findViewById<TextView>(R.id.next_btn)
        assertEquals(unpaid.getString(R.string.label_pay_now), next.text.toString())
        // The room numbers go through the room_code_format string unchanged, trailing space
        // included.
        assertEquals(unpaid.getString(R.string.room_code_format, "101 205 "),
                unpaid.findViewById<TextView>(R.id.sel_des_des).text.toString())
        next.performClick()
        // nextStartedActivity takes the recorded start off Robolectric's queue, so each start can
        // be read only once.
        val pay = shadowOf(unpaid).nextStartedActivity
        assertEquals(OrderPayActivity::class.java.name, pay.component!!.className)
        assertEquals("H2024001", pay.getStringExtra("order_code"))
        // The pay screen gets is_new_order true, and the assertion's default of false means a
        // missing extra would fail the test.
        assertTrue(pay.getBooleanExtra("is_new_order", false))

        val paid = result("P")
        assertEquals(paid.getString(R.string.label_sel_room_payed), paid.findViewById<TextView>(R.id.sel_tips).text.toString())
        paid.findViewById<TextView>(R.id.next_btn).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(paid).nextStartedActivity.component!!.className)
        // Besides starting the main screen, a paid order closes the result screen.
        assertTrue(paid.isFinishing)
    }
}
