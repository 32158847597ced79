/*
 * Tests the hotel search screen against a stub server that is started and stopped around each
 * test. A typed place picked from the results opens the hotel tab of the main screen as a place
 * search and records the keyword. An area picked when the screen was started for a result comes
 * back as a region search. Lists are searched by the text of their rows and laid out by hand,
 * because a recycler view makes no rows until it is measured and laid out.
 */
package com.lorrelix.homeinn.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.waitFor
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.constant.WindowFlags
import com.lorrelix.homeinn.model.City2
import com.lorrelix.homeinn.stubserver.StubServer
import com.lorrelix.homeinn.util.LocalDataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The hotel search: what a choice hands to the hotel list, or to the hotel tab from the home tab. */
@RunWith(RobolectricTestRunner::class)
class SearchFilterActivityTest {

    @Before
    fun startServer() {
        // Each test gets its own stub, which is stopped after the test ends.
        StubServer.start()
    }

    @After
    fun stopServer() {
        StubServer.stop()
    }

    private fun open(forResult: Boolean): SearchFilterActivity {
        // The starting city, passed to the screen as "city_item".
        val city = City2().apply { code = "0210"; name = "上海" }
        val controller = Robolectric.buildActivity(SearchFilterActivity::class.java, Intent().putExtra("city_item", city))
        // The calling activity is set before setup, while the screen is not yet created, so the
        // screen already sees itself as started for a result.
        if (forResult) shadowOf(controller.get()).setCallingActivity(ComponentName("com.lorrelix.homeinn", MainActivity::class.java.name))
        return controller.setup().get()
    }

    /** The rows of a list laid out on a tall screen, found by the text they show. */
    private fun row(parent: ViewGroup, text: String): View? {
        if (parent is RecyclerView) {
            // An exact size of 480 by 4000 pixels gives room for many rows, so fewer rows fall
            // outside the laid-out area and get missed.
            parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            parent.layout(0, 0, 480, 4000)
        }
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child is TextView && child.text.toString() == text) return child
            // Inside a recycler view, the match is reported as the row, the list's direct child,
            // so that a click reaches the row. Elsewhere, the text view itself is returned.
            if (child is ViewGroup) row(child, text)?.let { return if (parent is RecyclerView) child else it }
        }
        return null
    }

    @Test
    fun aPlaceFoundFromTheHomeTabOpensTheHotelTabNearIt() {
        val activity = open(false)
        activity.findViewById<EditText>(R.id.search_input).setText("陆家嘴")
        val results = activity.findViewById<RecyclerView>(R.id.result_list)
        // Both a hotel result and the place heading must be shown before the place row is tapped.
        waitFor { row(results, "商旅酒店(上海陆家嘴店)") != null && row(results, "地点") != null }

        row(results, "陆家嘴")!!.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(R.id.main_tab_hotel, next.getIntExtra("frag_type", 0))
        // FLAG_FIRST marks a place search started from the home tab. The hotel tab also gets the
        // key, the place flag and a positive latitude.
        assertEquals(WindowFlags.Flags.FLAG_FIRST, next.getIntExtra("search_type", 0))
        assertEquals("陆家嘴", next.getStringExtra("search_key"))
        assertTrue(next.getBooleanExtra("is_poi_search", false))
        assertTrue(next.getDoubleExtra("lat", 0.0) > 0)
        assertTrue(activity.isFinishing)
        // The picked keyword is stored first in the search history.
        assertEquals("陆家嘴", LocalDataStore.getSearchKeywords(activity)[0])
    }

    @Test
    fun anAreaChosenForTheHotelListComesBackAsARegionSearch() {
        val activity = open(true)
        val areas = activity.findViewById<ViewGroup>(R.id.area_container)
        waitFor { row(areas, "浦东新区") != null }

        // An area row answers the caller with FLAG_SECOND, the area name as the key and no place
        // flag, and then the screen finishes.
        row(areas, "浦东新区")!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val data = shadowOf(activity).resultIntent
        assertEquals(WindowFlags.Flags.FLAG_SECOND, data.getIntExtra("search_type", 0))
        assertEquals("浦东新区", data.getStringExtra("search_key"))
        assertEquals(false, data.getBooleanExtra("is_poi_search", true))
        assertTrue(activity.isFinishing)
    }
}
