/*
 * Checks two model paths under Robolectric. toHistory must carry a hotel's code, price, plain tags
 * and coloured tags into a history entry. A scenic ticket with a chosen date must come back whole
 * after writeToParcel and CREATOR.createFromParcel.
 */
package com.lorrelix.homeinn.model

import android.os.Parcel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelTest {

    @Test
    fun viewedHotelBecomesHistoryWithItsTags() {
        val hotel = Hotel().apply {
            hotel_code = "021001"
            name = "人民广场店"
            price = 229
            tags = arrayOf("免费WiFi", "停车场")
        }
        // HotelTag is an inner class, so it is created on the hotel instance.
        hotel.tags_with_colour = arrayOf(hotel.HotelTag().apply { content = "新店"; colour = "#E0001A" })

        val history = toHistory(hotel)

        assertEquals("021001", history.hotel_code)
        assertEquals(229, history.price)
        assertArrayEquals(arrayOf("免费WiFi", "停车场"), history.tags)
        // The one coloured tag must arrive as one entry with both its content and its colour, not
        // only the plain strings.
        assertEquals(1, history.tags_with_colour.size)
        assertEquals("新店", history.tags_with_colour[0].content)
        assertEquals("#E0001A", history.tags_with_colour[0].colour)
    }

    @Test
    fun scenicTicketKeepsItsChosenDatesThroughAParcel() {
        val ticket = ScenicProductTicket(name = "成人票", goods_id = "g1", price = "120", status = "1",
                notice = Notice(ways = "刷身份证入园"), limitaion = BookingRequirements())
        // The goods entry holds a copy of the ticket whose selectedTickets is null, so the nested
        // ticket carries no list of its own and the parcel has just one level of goods.
        ticket.selectedTickets = arrayListOf(TicketGoods("2026-12-20", "120", 5, 2, ticket.copy(selectedTickets = null)))

        val parcel = Parcel.obtain()
        ticket.writeToParcel(parcel, 0)
        // Reading starts wherever the data position is, so it has to be rewound to the start of
        // what was written first.
        parcel.setDataPosition(0)
        val read = ScenicProductTicket.CREATOR.createFromParcel(parcel)
        parcel.recycle()

        assertEquals("成人票", read.name)
        assertEquals("刷身份证入园", read.notice.ways)
        assertEquals(1, read.selectedTickets!!.size)
        val goods = read.selectedTickets!![0]
        assertEquals("2026-12-20", goods.date)
        assertEquals(2, goods.count)
        // The goods_id of the nested ticket shows that the ticket inside the goods was written and
        // read too.
        assertEquals("g1", goods.ticket!!.goods_id)
    }
}
