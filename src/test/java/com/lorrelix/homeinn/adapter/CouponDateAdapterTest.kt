/*
 * Feeds CouponDateAdapter the stay's dates, the coupons each date may take, the coupons by number
 * and the coupon already chosen per date. It then binds one row per date and checks each row's
 * status text and tap. The test shows that a coupon chosen for one date is no longer offered for
 * the others.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.widget.FrameLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.CouponUseActivity
import com.lorrelix.homeinn.model.Ticket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CouponDateAdapterTest {

    @Test
    fun aCouponChosenForOneNightIsNoLongerOfferedForAnother() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A, worth 50, is marked selected and is the coupon chosen for 05-01 below.
        val fifty = Ticket().apply { ticket_no = "A"; price = 50; isSel = true }
        val thirty = Ticket().apply { ticket_no = "B"; price = 30 }
        val dates = arrayOf("2024-05-01", "2024-05-02", "2024-05-03")
        // The coupon screen hands on which coupons each night may take and which one it took.
        val ticketsByDate = hashMapOf("2024-05-01" to arrayOf("A", "B"), "2024-05-02" to arrayOf("A"),
                "2024-05-03" to arrayOf("A", "B"))
        val adapter = CouponDateAdapter(activity)
        // Only 05-01 has a chosen coupon, A.
        adapter.setData(dates, ticketsByDate, hashMapOf("A" to fifty, "B" to thirty), hashMapOf("2024-05-01" to "A"))

        val rows = dates.indices.map { position ->
            adapter.createViewHolder(FrameLayout(activity), 0).also { adapter.bindViewHolder(it, position) }.itemView
        }

        val status = rows.map { it.findViewById<TextView>(R.id.date_coupon_status_text).text.toString() }
        // 05-01 shows its 50 deduction. 05-02 could take only A, which 05-01 already uses, so it
        // has none. 05-03 still has B and shows as unused.
        assertEquals(listOf("抵扣50元", "无可用优惠券", "未使用优惠券"), status)
        // Dates are shown without the year.
        assertEquals("05-01", rows[0].findViewById<TextView>(R.id.date_text).text.toString())
        // A night left without a coupon it may take does not open the picker; the others do.
        rows[1].performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        rows[2].performClick()
        // The picker is started for a result, and the row's date travels in the time extra.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CouponUseActivity::class.java.name, picker.intent.component!!.className)
        assertEquals("2024-05-03", picker.intent.getStringExtra("time"))
    }
}
