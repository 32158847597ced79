/*
 * Builds CityListAdapter in a Robolectric application and feeds it cities, recent, hot and search
 * lists. Rows are read back by creating and binding view holders directly, with no RecyclerView on
 * screen. The picked list collects every city the tap callback hands out, so taps on section,
 * located and grid rows can all be checked against one list.
 */
package com.lorrelix.homeinn.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.City2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CityListAdapterTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test, so picked and the adapter start fresh each
     * time.
     */
    private val picked = ArrayList<City2>()
    // CityChoiceActivity's list: a tap hands the city back
    private val adapter = CityListAdapter(app, app.resources.displayMetrics) { picked.add(it) }

    private fun city(code: String, name: String, pinyin: String) =
            City2().apply { this.code = code; this.name = name; this.pinyin = pinyin }

    /**
     * Creates the holder for the position's view type and binds it, the same two steps a
     * RecyclerView takes.
     */
    private fun row(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, position: Int): View {
        val holder = adapter.createViewHolder(FrameLayout(app), adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    private fun text(view: View) = view.findViewById<TextView>(R.id.city_text).text.toString()

    @Test
    fun citiesAreGroupedByTheirPinyinLetterUnderTheCurrentRecentAndHotCities() {
        adapter.showCurrentCity = true
        // The fourth argument is null, so there is no located city. The first list holds two B
        // cities and one C city.
        adapter.setCities(arrayOf(city("0100", "北京", "beijing"), city("0312", "保定", "baoding"), city("0280", "成都", "chengdu")),
                arrayOf(city("0210", "上海", "shanghai")), arrayOf(city("0200", "广州", "guangzhou")), null)

        assertEquals(listOf("当前", "历史", "热门", "B", "C"), adapter.sectionTitles.toList())
        // Each section is a title row plus its content: current at 0-1, recent at 2-3 and hot at
        // 4-5. B follows at 6 with 北京 and 保定 at 7-8, then C at 9 and 成都 at 10, 11 items in all.
        assertEquals(mapOf("当前" to 0, "历史" to 2, "热门" to 4, "B" to 6, "C" to 9), adapter.sectionIndexes)
        assertEquals(11, adapter.itemCount)
        assertEquals("B", text(row(adapter, 6)))
        assertEquals("成都", text(row(adapter, 10)))

        // Without a located city its row says so and does nothing when tapped.
        val located = row(adapter, 1)
        // With no located city the row shows 定位失败, and its click adds nothing to picked.
        assertEquals("定位失败", text(located))
        located.performClick()
        // Row 8 is 保定, so cities keep the order they were given within their letter.
        row(adapter, 8).performClick()
        // The recent cities sit in a grid of their own, which hands on the city tapped.
        val grid = row(adapter, 3).findViewById<RecyclerView>(R.id.city_group_rv).adapter as GroupCityAdapter
        // Row 0 of the nested grid is 上海, the only recent city.
        row(grid, 0).performClick()
        // Only the two city taps reached the callback; the located row's click did not.
        assertEquals(listOf("保定", "上海"), picked.map { it.name })
    }

    @Test
    fun aSearchShowsOnlyItsResults() {
        adapter.showCurrentCity = true
        adapter.setSearchResults(arrayOf(city("0100", "北京", "beijing")))

        // A search drops every section, the current-city one included. It lists a 搜索结果 title
        // followed by the results.
        assertEquals(0, adapter.sectionTitles.size)
        assertEquals(2, adapter.itemCount)
        assertEquals("搜索结果", text(row(adapter, 0)))
        row(adapter, 1).performClick()
        assertEquals(listOf("北京"), picked.map { it.name })

        // An empty result set leaves no rows at all, not even the title.
        adapter.setSearchResults(arrayOf())
        assertEquals(0, adapter.itemCount)
    }
}
