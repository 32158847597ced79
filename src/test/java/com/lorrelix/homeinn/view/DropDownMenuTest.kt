/*
 * Builds a DropDownMenu from an attribute set with two drawable resources and gives it three tabs.
 * Clicking a tab shows the content frame with only that tab's popup visible, and setTabText
 * relabels the open tab. A second click on the open tab closes the frame. A click on the mask
 * closes both the frame and the mask.
 */
package com.lorrelix.homeinn.view

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DropDownMenuTest {

    @Test
    fun eachTabOpensItsOwnPopupAndTheMaskOrASecondTapClosesIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ddnormalDrawableResId, "@drawable/no_data_icon")
                .addAttribute(R.attr.ddselectedDrawableResId, "@drawable/failed_icon")
                .build()
        val menu = DropDownMenu(activity, attrs)
        val popups = listOf(View(activity), View(activity), View(activity))
        // Three titles, one popup for each in the same order, and a separate view as the last
        // argument.
        menu.setTabs(listOf("排序", "品牌", "筛选"), popups, View(activity))
        // Tab i is reached at child index 2*i here: child 4 is 筛选, the third, and child 2 is 品牌.
        val tabs = menu.tabContainer

        tabs.getChildAt(4).performClick()
        assertEquals(View.VISIBLE, menu.contentFrame.visibility)
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), popups.map { it.visibility })
        // setTabText takes no index and relabels the tab that is open, child 4.
        menu.setTabText("好评优先")
        assertEquals("好评优先", (tabs.getChildAt(4) as TextView).text.toString())

        // Moving to another tab hides the first popup and shows the second while the frame stays
        // open.
        tabs.getChildAt(2).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), popups.map { it.visibility })
        tabs.getChildAt(2).performClick()
        assertEquals(View.GONE, menu.contentFrame.visibility)

        tabs.getChildAt(0).performClick()
        // Tab 0 is opened first, so the mask is clicked while a popup is showing.
        menu.maskView.performClick()
        assertEquals(View.GONE, menu.contentFrame.visibility)
        assertEquals(View.GONE, menu.maskView.visibility)
    }
}
