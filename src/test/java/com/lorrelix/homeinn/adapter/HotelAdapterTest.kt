/*
 * Builds HotelAdapter with a Robolectric activity's display metrics and binds rows by hand to
 * check a hotel row: name, price, score, comment count, tag strip, tag colours and the click
 * callback. A second test sets tipMode to 1. It then checks the labels for a hotel not marked
 * enable and for one without a price or score.
 */
package com.lorrelix.homeinn.adapter

import android.app.Activity
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.Hotel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HotelAdapterTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity, adapter
     * and clicked value.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var clicked: Hotel? = null
    private val adapter = HotelAdapter(activity, activity.resources.displayMetrics) { clicked = it }

    /**
     * Creates and binds the holder for the position's view type and returns its item view.
     */
    private fun row(position: Int): View =
            adapter.createViewHolder(RecyclerView(activity), adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * An extension on Hotel so it can be called inside the Hotel apply block below; it sets only
     * the text and the colour.
     */
    private fun Hotel.tag(text: String, color: String) = HotelTag().apply { content = text; colour = color }

    @Test
    fun aHotelRowShowsItsPriceTagsAndScore() {
        val hotel = Hotel().apply {
            name = "精选酒店（外滩店）"; enable = true; price = 199; sum_avg = 4.7f; comments_num = 88
            // The last tag is too long for the row, and so is every tag after it.
            tags_with_colour = arrayOf(tag("免费WiFi", "#FF0000"), tag("停车", "red"), tag("长".repeat(400), "#00FF00"), tag("早餐", "#0000FF"))
        }
        // tipMode is left untouched here, and the hotel's name is read from position 0.
        adapter.hotels = arrayOf(hotel)

        val row = row(0)

        assertEquals("精选酒店（外滩店）", row.text(R.id.text_hotel_name))
        assertEquals("199", row.text(R.id.text_hotel_price))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.price_start).visibility)
        // The score 4.7 gets 分 and the count of 88 gets 条点评.
        assertEquals("4.7分", row.text(R.id.text_hotel_score))
        assertEquals("88条点评", row.text(R.id.text_hotel_common))
        val tags = row.findViewById<LinearLayout>(R.id.hotel_special_icon_cnt)
        // Of the four tags only the first two are shown; the 400-character tag and the one after
        // it are left out.
        assertEquals(2, tags.childCount)
        assertEquals("免费WiFi", tags.getChildAt(0).text(R.id.special_text))
        // #FF0000 gives Color.RED.
        assertEquals(Color.RED, tags.getChildAt(0).findViewById<TextView>(R.id.special_text).currentTextColor)
        // A colour not written as #RRGGBB or #AARRGGBB gives the default blue.
        assertEquals(0xFF4B99EC.toInt(), tags.getChildAt(1).findViewById<TextView>(R.id.special_text).currentTextColor)
        row.performClick()
        // The callback receives the same Hotel object that was set, not a copy.
        assertSame(hotel, clicked)
    }

    @Test
    fun fullUnpricedAndUnscoredHotelsShowLabelsBelowTheTipRow() {
        adapter.tipMode = 1
        // The first hotel is not marked enable; the second is enabled but has price -1 and score 0
        // with no tags.
        adapter.hotels = arrayOf(Hotel().apply { price = 199; sum_avg = 4.2f }, Hotel().apply { enable = true; price = -1; sum_avg = 0f; tags_with_colour = null })

        // tipMode 1 puts one tip row before the two hotels, which therefore sit at 1 and 2.
        assertEquals(3, adapter.itemCount)
        val full = row(1)
        assertEquals(activity.getString(R.string.label_room_full), full.text(R.id.text_hotel_price))
        // A full hotel hides the price_start mark.
        assertEquals(View.GONE, full.findViewById<View>(R.id.price_start).visibility)
        val unpriced = row(2)
        assertEquals(activity.getString(R.string.label_no_content), unpriced.text(R.id.text_hotel_price))
        assertEquals(activity.getString(R.string.label_no_content), unpriced.text(R.id.text_hotel_score))
        // With tags_with_colour null the tag strip is INVISIBLE, so it keeps its space in the row.
        assertEquals(View.INVISIBLE, unpriced.findViewById<View>(R.id.hotel_special_icon_cnt).visibility)
    }
}
