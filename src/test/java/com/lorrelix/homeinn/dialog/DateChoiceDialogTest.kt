/*
 * Drives DateChoiceDialog by tapping calendar cells and checks the 30-night limit on a stay. The
 * default time zone is fixed before the activity is built. After each test it is restored together
 * with DateRange's static range, which the dialog overwrites with the chosen dates. Each tap
 * scrolls the month list to the date's month and then clicks the leaf view whose Calendar tag
 * falls on that day.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.util.DateRange
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DateChoiceDialogTest {

    /**
     * Read before init changes the default, because property initializers and init blocks run in
     * the order written.
     */
    private val zone = TimeZone.getDefault()

    init {
        // Nights are counted in whole 24-hour days, so no daylight-saving change may fall inside.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun restore() {
        TimeZone.setDefault(zone)
        // Rebuilds the static range that the dialog's choice overwrote, so later tests start from
        // the default.
        DateRange.range = DateRange.buildRange()
    }

    private fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DATE, offset) }

    private fun sameDay(a: Calendar, b: Calendar) = a[Calendar.YEAR] == b[Calendar.YEAR] && a[Calendar.DAY_OF_YEAR] == b[Calendar.DAY_OF_YEAR]

    /**
     * Only leaf views are returned, so a day cell can be found by its tag only if it has no
     * children.
     */
    private fun cells(view: View): List<View> =
            if (view is ViewGroup) (0 until view.childCount).flatMap { cells(view.getChildAt(it)) } else listOf(view)

    /** Taps a day of the calendar as a guest does, its month scrolled into view first. */
    private fun tap(dialog: DateChoiceDialog, date: Calendar) {
        val months = dialog.findViewById<RecyclerView>(R.id.date_rv)
        val today = Calendar.getInstance()
        // Months are indexed from the current one: a date in March of next year, with today in
        // November, gives 12 + 2 - 10 = 4.
        months.scrollToPosition((date[Calendar.YEAR] - today[Calendar.YEAR]) * 12 + date[Calendar.MONTH] - today[Calendar.MONTH])
        ShadowLooper.idleMainLooper()
        cells(months).first { (it.tag as? Calendar)?.let { sameDay(it, date) } == true }.performClick()
    }

    @Test
    fun aStayOfMoreThanThirtyNightsIsRefusedAndThirtyAreKept() {
        val dialog = DateChoiceDialog(activity)
        dialog.show()
        ShadowLooper.idleMainLooper()

        tap(dialog, day(1))
        assertEquals(activity.getString(R.string.label_end_sel_tip), dialog.findViewById<TextView>(R.id.date_tip_text).text)

        // Check-out on day 32 after check-in on day 1 is 31 nights, one over the limit, so the
        // dialog stays open and shows the warning.
        tap(dialog, day(32))
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val warning = dialog.findViewById<TextView>(R.id.date_warning_text)
        assertEquals(activity.getString(R.string.label_max_date), warning.text)
        assertEquals(View.VISIBLE, warning.visibility)
        assertTrue(dialog.isShowing)

        tap(dialog, day(31))
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertFalse(dialog.isShowing)
        assertTrue(sameDay(day(1), DateRange.getRange()[1]))
        assertTrue(sameDay(day(31), DateRange.getRange()[2]))
    }
}
