/*
 * Checks HotelBrandDialog's two lists: the categories, and for the selected category an all-brands
 * row followed by that category's brands. Brands are written straight into the BrandInfo table
 * before the dialog is built. The dialog hands its chosen map to the callback when Done is tapped.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.view.View
import android.widget.ListView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.db.SqlOpenHelp
import com.lorrelix.homeinn.model.BrandInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HotelBrandDialogTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun allBrandsRowTakesTheWholeCategoryAndOneBrandLessUnmarksIt() {
        // sequence is the negated id, so jj01 sorts before jj02, and group_sequence 2 puts 中高端
        // ahead of 经济型.
        val brands = SqlOpenHelp(activity).getDao(BrandInfo::class.java)
        // Categories are listed by group sequence and brands by sequence, highest first.
        listOf(Triple(1, "jj01", "经济型"), Triple(2, "jj02", "经济型"), Triple(3, "zg01", "中高端")).forEach { (n, brandCode, cate) ->
            brands.create(BrandInfo().apply { id = n; code = brandCode; name = brandCode; category = cate; sequence = -n; group_sequence = if (cate == "中高端") 2 else 1 })
        }
        var chosen = mapOf<String, BrandInfo>()
        // HashMap(it) keeps a snapshot of what each Done reported.
        val dialog = HotelBrandDialog(activity) { chosen = HashMap(it) }
        val list = dialog.findViewById<ListView>(R.id.brand_list)
        // Each call asks the adapter for a new row, so every check reflects the adapter's current
        // state.
        fun row(position: Int) = list.adapter.getView(position, null, list)
        fun checked(position: Int) = row(position).findViewById<View>(R.id.checker).isSelected
        val categories = dialog.findViewById<ListView>(R.id.category_list)
        fun categoryMarked(position: Int) =
                categories.adapter.getView(position, null, categories).findViewById<View>(R.id.category_sel_tag).visibility == View.VISIBLE

        // 中高端 is shown first: its one brand after the "all brands" row.
        assertEquals(2, list.adapter.count)
        // Position 1 is 经济型, whose list is the all-brands row and its two brands.
        categories.adapter.getView(1, null, categories).performClick()
        assertEquals(3, list.adapter.count)

        row(0).performClick()
        assertTrue(checked(0) && checked(1) && checked(2))
        assertTrue(categoryMarked(1))
        // Unticking jj01 clears the all-brands row, but jj02 stays checked and 经济型 stays marked.
        row(1).performClick()
        assertFalse(checked(0))
        assertTrue(checked(2))
        assertTrue(categoryMarked(1))
        assertFalse(categoryMarked(0))

        dialog.findViewById<View>(R.id.btn_done).performClick()
        assertEquals(setOf("jj02"), chosen.keys)
        // Clear empties the selection, so the second Done reports no brands.
        dialog.findViewById<View>(R.id.btn_clear).performClick()
        dialog.findViewById<View>(R.id.btn_done).performClick()
        assertEquals(emptySet<String>(), chosen.keys)
    }
}
