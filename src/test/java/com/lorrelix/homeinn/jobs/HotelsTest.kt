package com.lorrelix.homeinn.jobs

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.LatLng
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.StubServerRule
import com.lorrelix.homeinn.activity.CityChoiceActivity
import com.lorrelix.homeinn.activity.HotelDetailActivity
import com.lorrelix.homeinn.activity.HotelMapActivity
import com.lorrelix.homeinn.activity.HotelPhotosActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.ViewPagerActivity
import com.lorrelix.homeinn.dialog
import com.lorrelix.homeinn.findAll
import com.lorrelix.homeinn.next
import com.lorrelix.homeinn.openHotel
import com.lorrelix.homeinn.returnTo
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
        // The list reloaded without filters before the next choice, so that no answer overtakes another.
        waitFor { withText(screen, "快捷酒店(上海静安寺店)") != null && withText(screen, "没有找到符合条件的酒店，为您推荐以下酒店") == null }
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

    @Test
    fun theSortMenuChangesTheListsOrder() {
        val main = hotelTab()
        assertEquals(listOf("快捷酒店(上海静安寺店)", "商旅酒店(上海陆家嘴店)", "艺术设计民宿(上海外滩店)", "快捷酒店(上海虹桥机场店)"), listed(main))

        tapText(main.window.decorView, "推荐排序")
        tapText(main.window.decorView, "价格从低到高")
        assertEquals(listOf("快捷酒店(上海虹桥机场店)", "快捷酒店(上海静安寺店)", "商旅酒店(上海陆家嘴店)", "艺术设计民宿(上海外滩店)"), listed(main))
    }

    @Test
    fun aCityChosenFromTheListReloadsIt() {
        val main = hotelTab()
        chooseCity(main, "北京")
        assertEquals("北京", main.findViewById<TextView>(R.id.city_text).text.toString())
        assertEquals(listOf("商旅酒店(北京王府井店)", "艺术设计民宿(北京三里屯店)", "快捷酒店(北京西直门店)"), listed(main))
    }

    @Test
    fun scrollingToTheEndOfTheListAddsTheNextPage() {
        val main = hotelTab()
        // 杭州 has eleven hotels, one more than a page.
        chooseCity(main, "杭州")
        val list = main.findViewById<RecyclerView>(R.id.hotel_item_list)
        waitFor { list.isShown && list.childCount > 1 }
        list.scrollBy(0, 100_000)
        waitFor { listed(main).size > 10 }
        assertEquals((1..11).map { "湖畔酒店(杭州${it}号店)" }, listed(main))
    }

    @Test
    fun theHotelsCommentsShowAPageAndScrollingToTheEndAddsTheNext() {
        val main = hotelTab()
        chooseCity(main, "杭州")
        val rooms = openHotel(main, "湖畔酒店(杭州1号店)")
        waitFor { rooms.findViewById<View>(R.id.common_info_layout)?.isShown == true }
        assertEquals("11条点评", rooms.findViewById<TextView>(R.id.hotel_common_text).text.toString())
        tap(rooms.findViewById(R.id.common_info_layout))

        val detail = rooms.next<HotelDetailActivity>()
        val comments = detail.findViewById<RecyclerView>(R.id.detail_rv)
        // Newest first, ten a page: the end is scrolled to once the first page's ten rows are in,
        // as a reader would, since a scroll while that page loads asks for nothing more.
        waitFor { comments.adapter!!.itemCount > 10 }
        comments.scrollBy(0, 100_000)
        waitFor { withText(comments, "第11条点评。") != null }
        assertNotNull(withText(comments, "第1条点评。"))
    }

    @Test
    fun theHotelsPhotoOpensTheGridAndATapThePager() {
        val rooms = openHotel(startApp(), "快捷酒店(上海静安寺店)")
        waitFor { rooms.findViewById<View>(R.id.detail_photo)?.isShown == true }
        tap(rooms.findViewById(R.id.detail_photo))

        val photos = rooms.next<HotelPhotosActivity>()
        waitFor { findAll(photos.window.decorView, R.id.img_hotel_photo).size == 2 }
        tap(findAll(photos.window.decorView, R.id.img_hotel_photo)[1].parent as View)
        val pager = photos.next<ViewPagerActivity>()
        assertEquals("2/2", pager.findViewById<TextView>(R.id.num_text).text.toString())
    }

    @Test
    fun theRoomsPageShowsTheRoomsAndASignedInMemberTheirLevelsPrice() {
        val main = hotelTab(signIn(startApp()))
        chooseCity(main, "杭州")
        val rooms = openHotel(main, "湖畔酒店(杭州1号店)").findViewById<View>(R.id.room_rv)
        // Its one room costs 210 a night; the member, at level 4 (银会员), pays 95 in a hundred.
        waitFor { withText(rooms, "¥199起") != null }
        var room = withText(rooms, "标准大床房")!!
        while (room.parent !is RecyclerView) room = room.parent as View
        tap(room.findViewById(R.id.right_layout))
        tapText(rooms, "199")

        val prices = dialog()!!.findViewById<View>(R.id.price_container)
        assertEquals(listOf("白金会员 ¥178", "金会员 ¥189", "银会员 ¥199", "E会员 ¥210"),
                findAll(prices, R.id.member_name).zip(findAll(prices, R.id.member_price)) { name, price -> "${(name as TextView).text} ${(price as TextView).text}" })
    }

    @Test
    fun aFavouriteRemovedShowsUnheartedWhenTheHotelIsOpenedAgain() {
        val main = signIn(startApp())
        val heart = openHotel(main, "商旅酒店(上海陆家嘴店)").findViewById<View>(R.id.favorite_btn)
        assertTrue(heart.isSelected)
        tap(heart)
        waitFor { !heart.isSelected && !AppPreferences.isFavorHotel("021002") }
        assertFalse(openHotel(main, "商旅酒店(上海陆家嘴店)").findViewById<View>(R.id.favorite_btn).isSelected)
    }

    private fun hotelTab(main: MainActivity = startApp()): MainActivity {
        main.findViewById<View>(R.id.main_tab_hotel).performClick()
        waitFor { main.findViewById<View>(R.id.hotel_item_list)?.isShown == true }
        return main
    }

    /** The hotel names the list shows, in order, once it has loaded. */
    private fun listed(main: Activity): List<String> {
        val list = main.findViewById<View>(R.id.hotel_item_list)
        waitFor { list.isShown }
        withText(list, "") // lays the list out tall, so that all its rows exist
        return findAll(list, R.id.text_hotel_name).map { (it as TextView).text.toString() }
    }

    /** The list's city → the city list → this city, handed back to the list. */
    private fun chooseCity(main: MainActivity, name: String) {
        tap(main.findViewById(R.id.city_text))
        val cities = main.next<CityChoiceActivity>()
        tapText(cities.window.decorView, name)
        cities.returnTo(main)
    }
}
