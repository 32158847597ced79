/*
 * Checks the coupon picker for a booking of several nights, started with the same extras the
 * booking form passes. These are the nights, the coupons each night may use, the coupon objects,
 * the current choice per night and the running total. A night's coupon is changed through a
 * per-night picker started for a result. Pressing back then returns the updated choice map, the
 * coupon flags and the total as an OK result.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Ticket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CouponSelActivityTest {

    @Suppress("UNCHECKED_CAST")
    @Test
    fun choosingAnotherCouponForANightFreesTheOldOneAndRecountsTheTotal() {
        // As the booking form starts it: two nights, coupon A (50) already taken for the first.
        val start = Intent().putExtra("ticket_date", arrayListOf("2024-05-01", "2024-05-02"))
                .putExtra("date_ticket", hashMapOf("2024-05-01" to arrayOf("A", "B"), "2024-05-02" to arrayOf("B")))
                .putExtra("coupon_item", hashMapOf("A" to Ticket().apply { ticket_no = "A"; price = 50; isSel = true },
                        "B" to Ticket().apply { ticket_no = "B"; price = 30 }))
                .putExtra("sel_ticket", hashMapOf("2024-05-01" to "A"))
                .putExtra("coupon_price", 50)
        // The intent is built first and given its target class afterwards; the extras already on
        // it travel unchanged.
        val activity = Robolectric.buildActivity(CouponSelActivity::class.java,
                start.setClass(RuntimeEnvironment.getApplication(), CouponSelActivity::class.java)).setup().get()

        // The first night's row opens the per-night picker, which answers with coupon B.
        activity.findViewById<View>(R.id.coupon_date_list).findViewWithTag<View>("2024-05-01").performClick()
        // The row tagged with the night's date starts the per-night picker. Its answer names the
        // night in "time" and the new coupon in "ticket_no".
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                Intent().putExtra("type", 1).putExtra("time", "2024-05-01").putExtra("ticket_no", "B"))
        // Leaving with back is what produces the OK result checked below.
        activity.onBackPressed()

        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The total drops A's 50 and adds B's 30, so 50 - 50 + 30 = 30. A is freed and B is marked
        // as taken.
        assertEquals(30, result.getIntExtra("coupon_price", 0))
        assertEquals(hashMapOf("2024-05-01" to "B"), result.getSerializableExtra("sel_ticket"))
        val coupons = result.getSerializableExtra("coupon_item") as HashMap<String, Ticket>
        assertFalse(coupons["A"]!!.isSel)
        assertTrue(coupons["B"]!!.isSel)
    }
}
