/*
 * Exercises OrderAdapter3 built from a room, a hotel and a booking reply parsed with Gson. The
 * tests set the coupon choices directly, change the room count directly or through the add button,
 * and type into the guarantee inputs. They then read the total, the daily coupon string and the
 * guarantee fields back from the adapter.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import com.google.gson.Gson
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.BookingInfo
import com.lorrelix.homeinn.model.HotelInfo
import com.lorrelix.homeinn.model.RoomInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderAdapter3Test {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val gson = Gson()
    private val hotel = gson.fromJson("""{"code":"021001","name":"静安店","brand":"homeinn"}""", HotelInfo::class.java)
    // Two nights at 300, with coupon T1 (50) usable on the first, as the booking reply gives them.
    private val booking = gson.fromJson("""{"info":[
            {"date":"2024-05-01","price":300,"standard_price":320,"score":30},
            {"date":"2024-05-02","price":300,"standard_price":320,"score":30}],
        "coupons":[{"date":"2024-05-01","tickets":[{"ticket_no":"T1","price":50}]}]}""", BookingInfo::class.java)

    /**
     * roomsLeft becomes the room's amount, which caps the room count in the second test.
     */
    private fun form(roomsLeft: Int) = OrderAdapter3(activity,
            gson.fromJson("""{"room_name":"大床房","room_type":"DB","amount":$roomsLeft}""", RoomInfo::class.java),
            hotel, booking, 0)

    private fun OrderAdapter3.row(position: Int) =
            createViewHolder(FrameLayout(activity), getItemViewType(position)).also { bindViewHolder(it, position) }.itemView

    @Test
    fun theTotalTakesEachNightsCouponOffOnlyForASingleRoom() {
        val adapter = form(5)
        // What the form keeps once the coupon screen has chosen T1 for the first night.
        adapter.ticketsByDate = hashMapOf("T1" to booking.coupons[0].tickets[0])
        // ticketsByDate is keyed here by ticket number, and dateKeys maps each date to its chosen
        // ticket.
        adapter.dateKeys = hashMapOf("2024-05-01" to "T1")

        // For one room the two nights at 300 come to 600, and the 50 coupon on 05-01 brings that
        // to 550.
        assertEquals(550, adapter.computeTotalPrice())
        // Chosen coupons are reported as a date,ticket pair.
        assertEquals("2024-05-01,T1", adapter.getDailyCoupons(booking))
        adapter.roomCount = 2
        // For two rooms the total is 2 × 600 = 1200 with no coupon taken off, and no daily coupons
        // are reported.
        assertEquals(1200, adapter.computeTotalPrice())
        assertNull(adapter.getDailyCoupons(booking))
    }

    @Test
    fun theRoomCountStopsAtThreeAndAtTheRoomsLeft() {
        // Each pair is rooms left and the highest count reached: with 5 left the count stops at 3,
        // with 2 left at 2.
        for ((roomsLeft, most) in listOf(5 to 3, 2 to 2)) {
            val adapter = form(roomsLeft)
            val head = adapter.row(0)
            val add = head.findViewById<ImageButton>(R.id.num_add_btn)
            // The count starts at 1, so most − 1 clicks reach the limit, and after that the add
            // button is disabled.
            repeat(most - 1) { add.performClick() }

            assertEquals(most, adapter.roomCount)
            assertFalse(add.isEnabled)
        }
    }

    @Test
    fun theGuaranteeFormKeepsTheWholeSurnameAndGivenName() {
        val adapter = form(5)
        adapter.hasGuarantee = true
        // refreshItems rebuilds the rows so the guarantee inputs are among them.
        adapter.refreshItems()
        val rows = (0 until adapter.itemCount).map { adapter.row(it) }
        // Only rows that have a guarantee input are kept, in row order.
        val inputs = rows.mapNotNull { it.findViewById<EditText>(R.id.guarantee_input_content) }

        // Card number, surname and given name, in the form's order.
        inputs[0].setText("6225888812345678")
        inputs[1].setText("ZHANG")
        inputs[2].setText("SAN")

        // The card number is read back in groups of four separated by spaces.
        assertEquals("6225 8888 1234 5678", adapter.guaranteeCardNum)
        assertEquals("ZHANG", adapter.guaranteeName)
        // The surname comes back through guaranteeName and the given name through
        // guaranteeCardTime.
        assertEquals("SAN", adapter.guaranteeCardTime)
    }
}
