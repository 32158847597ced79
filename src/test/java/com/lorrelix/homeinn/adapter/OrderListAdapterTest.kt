/*
 * Parses two orders with Gson and binds one row per order through OrderListAdapter. It checks each
 * row's room and count, status label, dates, nights and price. A pay listener records the order
 * whose pay button is tapped, and only the unpaid order shows that button.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.gson.Gson
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Order2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderListAdapterTest {

    @Test
    fun eachRowShowsItsOrdersStatusAndPriceAndOnlyAPayableOrderOffersPayment() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The order list screen hands the adapter the hotel orders of the list reply.
        val orders = Gson().fromJson("""[
            {"hotel_name":"静安店","room_name":"大床房","amount":2,"order_status":"W","flag":0,
             "total_price":458,"start_date":"2024-05-01 12:00:00","end_date":"2024-05-03 12:00:00"},
            {"hotel_name":"虹桥店","room_name":"双床房","amount":1,"order_status":"O","flag":4,
             "score":3200,"start_date":"2024-04-01 12:00:00","end_date":"2024-04-02 12:00:00"}
        ]""", Array<Order2>::class.java)
        var paid: Order2? = null
        // The constructor's row callback is left empty; only the pay listener is checked.
        val adapter = OrderListAdapter(activity) {}
        adapter.setPayListener(object : OrderListAdapter.PayListener {
            override fun onPay(order: Order2) {
                paid = order
            }
        })
        adapter.setOrders(orders)

        // Every row is created with view type 0 and bound by hand.
        val rows = (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(FrameLayout(activity), 0).also { adapter.bindViewHolder(it, position) }.itemView
        }

        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
        assertEquals("大床房 × 2间", rows[0].text(R.id.item_hotel_des))
        assertEquals("待支付", rows[0].text(R.id.item_order_status))
        // Only the date part of each timestamp is shown, one per line.
        assertEquals("2024-05-01\n2024-05-03", rows[0].text(R.id.item_book_date))
        // 05-01 to 05-03 counts as 2 nights.
        assertEquals("2晚", rows[0].text(R.id.item_book_night))
        assertEquals("458", rows[0].text(R.id.item_price_text))
        // Status W reads 待支付 and shows the pay button.
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.pay_btn).visibility)
        // A points order shows its points in place of a price, and a finished one cannot be paid.
        assertEquals("已离店", rows[1].text(R.id.item_order_status))
        // For the order with flag 4 the score 3200 fills the price text, and the points tag is
        // visible.
        assertEquals("3200", rows[1].text(R.id.item_price_text))
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.item_score_tag_text).visibility)
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.pay_btn).visibility)

        rows[0].findViewById<View>(R.id.pay_btn).performClick()
        // The listener receives the very Order2 object from the parsed array.
        assertSame(orders[0], paid)
    }
}
