package com.lorrelix.homeinn.jobs

import android.view.View
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.LatLng
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.StubServerRule
import com.lorrelix.homeinn.activity.HotelMapActivity
import com.lorrelix.homeinn.next
import com.lorrelix.homeinn.openHotel
import com.lorrelix.homeinn.signIn
import com.lorrelix.homeinn.startApp
import com.lorrelix.homeinn.tap
import com.lorrelix.homeinn.tapText
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.texts
import com.lorrelix.homeinn.waitFor
import com.lorrelix.homeinn.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hotels: the hotel tab's list with its menus and map, and a hotel's page. */
@RunWith(RobolectricTestRunner::class)
class HotelsTest {

    @get:Rule
    val server = StubServerRule()

    @Test
    fun aFilterTickedLaterIsAddedToTheOnesChosenBefore() {
        val main = startApp()
        val screen = main.window.decorView
        main.findViewById<View>(R.id.main_tab_hotel).performClick()
        tapText(screen, "筛选")
        tapText(main.findViewById(R.id.filter_group), "300元以下")
        tapText(screen, "确定")
        waitFor { withText(screen, "快捷酒店(上海虹桥机场店)") != null && withText(screen, "艺术设计民宿(上海外滩店)") == null }

        tapText(screen, "300元以下")
        tapText(main.findViewById(R.id.filter_group), "新开业")
        tapText(screen, "确定")
        // No Shanghai hotel is both new and under 300: the list says so over the city's others.
        waitFor { withText(screen, "艺术设计民宿(上海外滩店)") != null }
        assertNotNull(withText(screen, "没有找到符合条件的酒店，为您推荐以下酒店"))

        // 重置 clears every check: a filter ticked before it is ticked again with one tap.
        tapText(screen, texts(screen).single { it.contains("新开业,") || it.contains(",新开业") })
        tapText(screen, "重置")
        tapText(screen, "筛选")
        tapText(main.findViewById(R.id.filter_group), "新开业")
        tapText(screen, "确定")
        waitFor { withText(screen, "艺术设计民宿(上海外滩店)") != null && withText(screen, "快捷酒店(上海静安寺店)") == null }
    }

    @Test
    fun theMapFromTheListShowsOnlyTheBrandChosenThere() {
        val main = startApp()
        val screen = main.window.decorView
        main.findViewById<View>(R.id.main_tab_hotel).performClick()
        tapText(screen, "酒店品牌")
        tapText(screen, "经济型")
        tapText(screen, "快捷酒店")
        tapText(screen, "完成")
        waitFor { withText(screen, "快捷酒店(上海静安寺店)") != null && withText(screen, "商旅酒店(上海陆家嘴店)") == null }

        tapText(screen, "地图")
        val map = main.next<HotelMapActivity>()
        waitFor { !map.findViewById<View>(R.id.map_search_tip).isShown }
        // The map SDK never reports itself loaded here, so the view is not moved to the hotels:
        // it is looked at over Shanghai, as a user would pan it.
        val amap = map.findViewById<MapView>(R.id.map_view).map
        amap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(31.23, 121.47), 8f))
        assertEquals(setOf("快捷酒店(上海静安寺店)", "快捷酒店(上海虹桥机场店)"),
                amap.mapScreenMarkers.mapNotNull { it.title }.toSet())
    }

    @Test
    fun aFavouriteShowsHeartedAfterSignInAndAfterAdding() {
        val main = signIn(startApp())
        assertTrue(openHotel(main, "商旅酒店(上海陆家嘴店)").findViewById<View>(R.id.favorite_btn).isSelected)

        val heart = openHotel(main, "快捷酒店(上海静安寺店)").findViewById<View>(R.id.favorite_btn)
        assertFalse(heart.isSelected)
        tap(heart)
        // The page opened again reads the favourites the app keeps, once they have caught up.
        waitFor { heart.isSelected && AppPreferences.isFavorHotel("021001") }
        assertTrue(openHotel(main, "快捷酒店(上海静安寺店)").findViewById<View>(R.id.favorite_btn).isSelected)
    }
}
