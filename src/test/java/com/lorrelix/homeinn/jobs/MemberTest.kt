/*
 * Checks the member centre end to end: each test starts the app, signs in, reaches a screen by
 * tapping and takes the activity that tap started with next. Checks that hang on a server answer
 * first wait for a visible text or a stored value, and only then assert. memberCentre switches to
 * the property tab for the coupon and points tests, while favourites are opened from the main
 * screen without it.
 */
package com.lorrelix.homeinn.jobs

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.CouponDetailActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.UserCouponActivity
import com.lorrelix.homeinn.activity.UserFavoriteActivity
import com.lorrelix.homeinn.activity.UserScoreActivity
import com.lorrelix.homeinn.activity.UserScoreDetailActivity
import com.lorrelix.homeinn.dialog
import com.lorrelix.homeinn.findAll
import com.lorrelix.homeinn.next
import com.lorrelix.homeinn.signIn
import com.lorrelix.homeinn.StubServerRule
import com.lorrelix.homeinn.startApp
import com.lorrelix.homeinn.tap
import com.lorrelix.homeinn.tapText
import com.lorrelix.homeinn.texts
import com.lorrelix.homeinn.toastText
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.waitFor
import com.lorrelix.homeinn.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The member centre: favourites from the user tab, coupons and points from the property tab. */
@RunWith(RobolectricTestRunner::class)
class MemberTest {

    @get:Rule
    val server = StubServerRule()

    @Test
    fun aFavouriteHotelIsListedAndRemovedFromTheList() {
        val main = signIn(startApp())
        tap(main.findViewById(R.id.layout_use_favorite))
        val favourites = main.next<UserFavoriteActivity>()
        val list = favourites.findViewById<View>(R.id.favorite_list)
        waitFor { withText(list, "商旅酒店(上海陆家嘴店)") != null }
        tapText(list, "取消收藏")
        waitFor { toastText() == "已取消收藏" }
        // dialog()!! fails the test if no dialog is up once the toast has shown.
        dialog()!!.dismiss()
        // The empty-state text shows once the list holds no hotel at all.
        waitFor { withText(favourites.window.decorView, "暂无收藏的酒店") != null }
        assertEquals(null, withText(list, "商旅酒店(上海陆家嘴店)"))
    }

    @Test
    fun aCouponOfTheMemberCentreOpensItsRulesPage() {
        val main = memberCentre(signIn(startApp()))
        tap(main.findViewById(R.id.layout_coupon))
        val coupons = main.next<UserCouponActivity>()
        val list = coupons.findViewById<View>(R.id.coupon_list)
        waitFor { list.isShown }
        assertEquals("3", coupons.findViewById<TextView>(R.id.coupon_num_text).text.toString())
        // Called only to lay the list out fully, so that findAll below sees every row.
        withText(list, "")
        // The first coupon package is opened so that its 住房抵用券 entry exists to be tapped.
        tap(findAll(list, R.id.coupon_package_layout)[0])
        tapText(list, "住房抵用券")
        val rules = coupons.next<CouponDetailActivity>()
        val url = shadowOf(rules.findViewById<WebView>(R.id.detail_web)).lastLoadedUrl
        // The URL doubles as the failure message, and it must reach the coupon rule path and end
        // with this type_number.
        assertTrue(url, url.contains("api/v3/coupons/rule?") && url.endsWith("&type_number=T50"))
    }

    @Test
    fun thePointsHomeShowsTheBalancesAndOpensTheLedger() {
        val main = memberCentre(signIn(startApp()))
        // The counters are stored by the user tab's refresh after sign-in; the points home reads
        // them once, when it opens.
        waitFor { AppPreferences.getUserData()?.carbon_points == 120 }
        tap(main.findViewById(R.id.layout_score))
        val points = main.next<UserScoreActivity>()
        waitFor { points.findViewById<TextView>(R.id.score_c_value)?.text?.toString() == "120" }
        assertEquals(listOf("3000", "200", "120"), listOf(R.id.score_a_value, R.id.score_b_value, R.id.score_c_value)
                .map { points.findViewById<TextView>(it).text.toString() })
        assertTrue(texts(points.findViewById(R.id.score_rv)).contains("积分商城"))
        // The a balance, 3000, opens its ledger, whose header repeats that same figure.
        tap(points.findViewById(R.id.layout_score_a))
        val ledger = points.next<UserScoreDetailActivity>()
        val list = ledger.findViewById<View>(R.id.content_list)
        waitFor { withText(list, "入住获得积分") != null }
        assertEquals("3000", ledger.findViewById<TextView>(R.id.score_value_text).text.toString())
        // The ledger must hold both a gain entry and a spend entry.
        assertTrue(texts(list).containsAll(listOf("+600", "积分兑换", "-1000")))
    }

    /** The property tab of a signed-in member. */
    private fun memberCentre(main: MainActivity): MainActivity {
        main.findViewById<View>(R.id.main_tab_property).performClick()
        // The ?. lets the wait poll before layout_score exists in the tree.
        waitFor { main.findViewById<View>(R.id.layout_score)?.isShown == true }
        return main
    }
}
