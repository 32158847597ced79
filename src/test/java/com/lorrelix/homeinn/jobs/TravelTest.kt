/*
 * Exercises a signed-in member's trip on the trips tab against the stub server: adding trains,
 * flights, guides and hotel stays, a trip city's weather, deleting items from their detail
 * screens, and the scenic tickets and spots reached from a booking form and the home tab. Some
 * tests seed the trip straight through the travel service, so the screen under test only has to
 * read it. trips opens the tab, addTraffic fills an add screen, deleteOnItsDetail opens and
 * deletes an item, and searchedTicketList leaves a ticket list filtered to one product. Screens
 * finish or are handed back with returnTo, and toFront brings the caller back before its views are
 * read.
 */
package com.lorrelix.homeinn.jobs

import android.app.Activity
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.StubServerRule
import com.lorrelix.homeinn.activity.AddPlaneActivity
import com.lorrelix.homeinn.activity.AddTravelSuccessActivity
import com.lorrelix.homeinn.activity.AddTrainActivity
import com.lorrelix.homeinn.activity.AgendasDetailActivity
import com.lorrelix.homeinn.activity.HotScenicActivity
import com.lorrelix.homeinn.activity.LandmarkTicketActivity
import com.lorrelix.homeinn.activity.LoginActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.ScenicCityActivity
import com.lorrelix.homeinn.activity.ScenicDetailActivity
import com.lorrelix.homeinn.activity.ScenicProductInfoActivity
import com.lorrelix.homeinn.activity.StrategyCityActivity
import com.lorrelix.homeinn.activity.StrategyDetailActivity
import com.lorrelix.homeinn.activity.StrategyListActivity
import com.lorrelix.homeinn.activity.TrafficCityActivity
import com.lorrelix.homeinn.activity.TravelDetailActivity
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.bookRoom
import com.lorrelix.homeinn.dialog
import com.lorrelix.homeinn.next
import com.lorrelix.homeinn.returnTo
import com.lorrelix.homeinn.signIn
import com.lorrelix.homeinn.startApp
import com.lorrelix.homeinn.tap
import com.lorrelix.homeinn.tapText
import com.lorrelix.homeinn.text
import com.lorrelix.homeinn.texts
import com.lorrelix.homeinn.toFront
import com.lorrelix.homeinn.toastText
import com.lorrelix.homeinn.waitFor
import com.lorrelix.homeinn.withText
import com.lorrelix.homeinn.util.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale

/** The member's trip on the trips tab, with the guides and scenic spots reached from it. */
@RunWith(RobolectricTestRunner::class)
class TravelTest {

    @get:Rule
    val server = StubServerRule()

    private val tripsTab = com.bthhotels.rulv.R.id.main_tab_travel

    /** The trips tab, opened by a first visit's button, once its list shows. */
    private fun trips(main: MainActivity): View {
        main.findViewById<View>(tripsTab).performClick()
        val root = main.window.decorView
        tapText(root, "开启全新旅程")
        // The ?. lets the wait poll before act_list exists, instead of throwing.
        waitFor { main.findViewById<View>(R.id.act_list)?.isShown == true }
        return root
    }

    @Test
    fun theTripsTabSendsAGuestToSignInAndOpensAMembersTrip() {
        val main = startApp()
        main.findViewById<View>(tripsTab).performClick()
        tapText(main.window.decorView, "注册/登录后开启全新行程")
        // nextStartedActivity takes the intent that the guest's tap started off Robolectric's
        // queue. It must name LoginActivity, and that activity is never created.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // signIn is given the same main, so trips below reopens the tab as a member.
        signIn(main)
        val root = trips(main)
        waitFor { withText(root, "接送机") != null }
        assertTrue(texts(root).containsAll(listOf("暂无行程", "接送机", "景点门票")))
    }

    /** Picks the two stations and today on an add screen, then the trip by its code, and adds it. */
    private fun addTraffic(main: MainActivity, add: Activity, from: Int, to: Int, date: Int, stations: Pair<String, String>, code: String, button: Int) {
        // from to stations.first pairs a view id with a station, so one loop picks both ends: for
        // example train_start_city with 上海虹桥, then train_end_city with 北京南. Each city screen is
        // handed back before the next one opens.
        for ((id, name) in listOf(from to stations.first, to to stations.second)) {
            tap(add.findViewById(id))
            val city = add.next<TrafficCityActivity>()
            tapText(city.window.decorView, name)
            city.returnTo(add)
        }
        tap(add.findViewById(date))
        // The date dialog is closed with done and no choice, which keeps the day it opens on.
        dialog()!!.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).performClick()
        tapText(add.window.decorView, code)
        tap(add.findViewById(button))
        waitFor { toastText() == "已加入行程" }
        // The toast shows the server took the trip, and main is brought forward only after the add
        // screen has finished.
        waitFor { add.isFinishing }
        main.toFront()
    }

    @Test
    fun aTrainAndAFlightFoundBetweenTheChosenStationsJoinTheTrip() {
        val main = signIn(startApp())
        val root = trips(main)
        tap(main.findViewById(R.id.add_travel_btn))
        dialog()!!.findViewById<View>(R.id.add_train_btn).performClick()
        addTraffic(main, main.next<AddTrainActivity>(), R.id.train_start_city, R.id.train_end_city, R.id.train_date_layout,
                "上海虹桥" to "北京南", "G2", R.id.add_train_btn)
        tap(main.findViewById(R.id.add_travel_btn))
        dialog()!!.findViewById<View>(com.bthhotels.rulv.R.id.add_plane_btn).performClick()
        addTraffic(main, main.next<AddPlaneActivity>(), R.id.plane_start_city, R.id.plane_end_city, R.id.plane_date_layout,
                "上海虹桥机场" to "北京首都机场", "MU5101", R.id.add_plane_btn)
        // The flight is added second, so its code showing means both additions have reached the
        // list.
        waitFor { withText(root, "MU5101") != null }
        assertTrue(texts(root).containsAll(listOf("G2", "09:00", "上海虹桥", "13:28", "北京南", "MU5101", "上海虹桥机场", "北京首都机场")))
    }

    /**
     * The pattern is yyyy-MM-dd, as the seeding calls send it; substring(5) later drops the
     * four-digit year and its dash, leaving MM-dd.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    /** Flight MU5101 (上海虹桥机场 → 北京首都机场) on the member's trip today, as the add-flight screen sends it. */
    private fun flightOnTheTrip() {
        val flight = hashMapOf("title" to "MU5101", "start_time" to "08:00", "end_time" to "10:15", "departure_station" to "上海虹桥机场",
                "destination_station" to "北京首都机场", "duration" to "2小时15分", "city_code" to "0100")
        // A synchronous execute puts the flight on the server before the tab opens. A null body,
        // or a result_code other than 0, fails the test here.
        assertEquals(0, ServiceFactory.getTravelService().postTraffic(AppPreferences.getAuthToken(), 3, today, flight).execute().body()!!.result_code)
    }

    @Test
    fun aTripsWeatherShowsItsCitysDaysFromToday() {
        val main = signIn(startApp())
        flightOnTheTrip()
        trips(main)
        tap(main.findViewById(R.id.travel_plane_weather))
        // dialog()?. keeps polling until the weather dialog is up, and its city must be the
        // flight's destination, 北京.
        waitFor { dialog()?.findViewById<TextView>(R.id.dialog_weather_city)?.text?.toString() == "北京" }
        // Today's MM-dd among its texts shows that the listed days start from today.
        waitFor { texts(dialog()!!.window!!.decorView).contains(today.substring(5)) }
    }

    /**
     * Opens the trip's item by its text, sees its detail screen show these texts, deletes the item
     * there (confirmed) and comes back to the trips tab once the screen closes.
     */
    private inline fun <reified T : Activity> deleteOnItsDetail(main: MainActivity, item: String, shows: List<String>): View {
        tapText(trips(main), item)
        val detail = main.next<T>()
        // Only the first expected text is waited for, and the rest must already be there with it.
        waitFor { withText(detail.window.decorView, shows[0]) != null }
        assertTrue(texts(detail.window.decorView).containsAll(shows))
        tap(detail.findViewById(R.id.del_btn))
        dialog()!!.findViewById<View>(R.id.second_btn).performClick()
        waitFor { toastText() == "删除成功" && detail.isFinishing }
        main.toFront()
        // main's root outlives the closed detail, so the caller can wait on the refreshed list
        // through it.
        return main.window.decorView
    }

    @Test
    fun aTripItemsDetailDeletesItFromTheTrip() {
        val main = signIn(startApp())
        flightOnTheTrip()
        val root = deleteOnItsDetail<TravelDetailActivity>(main, "MU5101", listOf("上海虹桥机场", "08:00", "10:15", "北京首都机场"))
        waitFor { withText(root, "暂无行程") != null && withText(root, "MU5101") == null }
    }

    @Test
    fun aGuideDaysDetailDeletesThatDayFromTheTrip() {
        val main = signIn(startApp())
        // Seeds a guide onto today's trip through the travel service; the tab then lists its days,
        // such as 第一天 外滩与豫园 and 第二天 陆家嘴.
        assertEquals(0, ServiceFactory.getTravelService().postStrategies(AppPreferences.getAuthToken(), 1, today, "101").execute().body()!!.result_code)
        val root = deleteOnItsDetail<AgendasDetailActivity>(main, "第一天 外滩与豫园", listOf("外滩", "上海两日游", "豫园", "推荐酒店"))
        waitFor { withText(root, "第二天 陆家嘴") != null && withText(root, "第一天 外滩与豫园") == null }
    }

    @Test
    fun aGuideChosenByCityJoinsTheTripFromItsDetail() {
        val main = signIn(startApp())
        val root = trips(main)
        tapText(root, "目的地攻略")
        val cities = main.next<StrategyCityActivity>()
        tapText(cities.window.decorView, "北京")
        val list = cities.next<StrategyListActivity>()
        tapText(list.window.decorView, "北京一日游")
        val guide = list.next<StrategyDetailActivity>()
        waitFor { withText(guide.window.decorView, "故宫与王府井") != null }
        tap(guide.findViewById(R.id.add_travel_btn))
        // Adding asks for a day in a dialog, and done keeps its default, which the success screen
        // shows as today.
        dialog()!!.findViewById<View>(com.bthhotels.rulv.R.id.btn_done).performClick()
        // peekNextStartedActivity waits for the started activity without taking its intent, which
        // guide.next still needs.
        waitFor { shadowOf(guide).peekNextStartedActivity() != null }

        val success = guide.next<AddTravelSuccessActivity>()
        assertTrue(texts(success.window.decorView).containsAll(listOf("北京一日游", today, "商旅酒店(北京王府井店)")))
        tapText(success.window.decorView, "查看行程")
        // The intent that 查看行程 started is passed to toFront along with main. The tab's root must
        // then show both the guide's title and its day.
        main.toFront(shadowOf(success).nextStartedActivity)
        waitFor { withText(root, "故宫与王府井") != null && withText(root, "北京一日游") != null }
    }

    /** The booking form's 景点门票 → the ticket list, once a search for 豫园 lists only that product. */
    private fun searchedTicketList(): LandmarkTicketActivity {
        val form = bookRoom(signIn(startApp()), "快捷酒店(上海静安寺店)", "标准大床房")
        tapText(form.window.decorView, "景点门票")
        val products = form.next<LandmarkTicketActivity>()
        val tickets = products.window.decorView
        waitFor { withText(tickets, "东方明珠观光票 (5A)") != null }
        // Opening the search box lists every product again, as an empty search.
        tap(tickets.findViewById(R.id.layout_scenic_search))
        // The full list is awaited again before typing, so that its answer is in before the
        // search's answer.
        waitFor { withText(tickets, "东方明珠观光票 (5A)") != null }
        // submit is false, so the list follows the typed text alone.
        tickets.findViewById<SearchView>(R.id.input_scenic_product_search).setQuery("豫园", false)
        waitFor { withText(tickets, "东方明珠观光票 (5A)") == null && withText(tickets, "豫园门票 (4A)") != null }
        return products
    }

    @Test
    fun theBookingFormsTicketListFindsProductsByName() {
        val tickets = searchedTicketList().window.decorView
        // The one row left shows the product's address and its price, 40.
        assertTrue(texts(tickets).containsAll(listOf("黄浦区安仁街218号", "40")))
    }

    @Test
    fun aGoodsOpenedAfterAnotherAddsNothingWithoutItsDayAndTheSearchedListStaysOnReturn() {
        val products = searchedTicketList()
        val tickets = products.window.decorView
        tapText(tickets, "黄浦区安仁街218号")
        val product = products.next<ScenicProductInfoActivity>()
        val picker = product.findViewById<View>(R.id.layout_ticket_date)
        tapText(product.window.decorView, "成人票")
        waitFor { picker.isShown }
        // The calendar cell is found by today's day of the month as text, for example 7 on the
        // seventh.
        tapText(product.findViewById(R.id.vp_calendar), LocalDate.now().dayOfMonth.toString())
        tap(product.findViewById(R.id.btn_add))
        tap(product.findViewById(R.id.btn_scenic_product))
        // 儿童票's picker, with no day chosen in it, adds nothing.
        tapText(product.window.decorView, "儿童票")
        waitFor { picker.isShown }
        // With no day chosen, the confirm is refused and the picker stays up.
        tap(product.findViewById(R.id.btn_scenic_product))
        assertTrue(picker.isShown)
        // Two adult tickets at the listed 40 make 80.0, so the child ticket added nothing.
        assertEquals("已选 2 张, 共¥80.0 ", product.text(R.id.txt_scenic_product_total))

        // Back is pressed twice, with the child ticket's picker still open, before the product
        // screen is handed back to the list.
        repeat(2) { product.onBackPressed() }
        product.returnTo(products)
        products.toFront()
        // != true also passes when progress_layout is not in the tree.
        waitFor { products.findViewById<View>(R.id.progress_layout)?.isShown != true }
        withText(tickets, "豫园门票 (4A)") // lays the list out tall, so that every row is there to count
        // Titles end in a grade such as (4A) or (5A), so this keeps titles only. The search must
        // survive the return with 豫园 alone.
        assertEquals(listOf("豫园门票 (4A)"), texts(tickets).filter { it.endsWith("A)") })
    }

    @Test
    fun theHomeTabsSpotOpensItsCitysHotSpotsWhoseCityChangesAndASpotOpens() {
        val main = startApp()
        val home = main.findViewById<View>(R.id.main_fragment_content)
        // Both the guide and the spot block must show before the spot is tapped.
        waitFor { withText(home, "上海两日游") != null && main.findViewById<View>(R.id.rec_scenic_layout)?.isShown == true }
        tap(main.findViewById(R.id.rec_scenic_layout))
        val spots = main.next<HotScenicActivity>()
        val list = spots.window.decorView
        waitFor { withText(list, "上海热门景点") != null && withText(list, "外滩") != null }
        shadowOf(spots).clickMenuItem(R.id.change_city)
        val cities = spots.next<ScenicCityActivity>()
        tapText(cities.window.decorView, "北京")
        cities.returnTo(spots)
        // 外滩 must be gone as well, so a list that kept Shanghai's spots fails.
        waitFor { withText(list, "北京热门景点") != null && withText(list, "故宫") != null && withText(list, "外滩") == null }

        tapText(list, "故宫")
        val spot = spots.next<ScenicDetailActivity>().window.decorView
        waitFor { withText(spot, "东城区景山前街4号") != null }
        assertTrue(texts(spot).containsAll(listOf("故宫", "周边酒店推荐", "商旅酒店(北京王府井店)")))
    }

    @Test
    fun aStayJoinsTheTripByItsOrderNumberAndAWrongNumberIsRefused() {
        val main = signIn(startApp())
        val root = trips(main)
        tap(main.findViewById(R.id.add_travel_btn))
        dialog()!!.findViewById<View>(R.id.add_hotel_btn).performClick()
        val ask = dialog()!!
        val hint = ask.findViewById<TextView>(R.id.text_hint)
        ask.findViewById<EditText>(R.id.edit_number).setText("H0000000009")
        tap(ask.findViewById(R.id.second_btn))
        // An order number with nothing behind it is refused inside the dialog: the hint reads
        // 订单不存在 and the dialog stays open.
        waitFor { hint.text.toString() == "订单不存在" }
        assertTrue(ask.isShowing)

        // The same dialog then takes a number that exists, and the stay's hotel and room join the
        // trip.
        ask.findViewById<EditText>(R.id.edit_number).setText("H0000000003")
        tap(ask.findViewById(R.id.second_btn))
        waitFor { toastText() == "已加入行程" }
        waitFor { withText(root, "快捷酒店(上海静安寺店)") != null && withText(root, "标准大床房") != null }
    }
}
