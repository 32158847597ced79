/*
 * Robolectric tests of the home tab and the screens reached from it and from the member's tab,
 * each run against the stub server rule. home starts the app and waits for the welcome dialog;
 * some tests close that dialog with its back button before they use the tab beneath. tapRow,
 * tapMore and shows find rows, section links and texts in the live view tree. A destination is
 * checked either as the next activity, as nextPage's title and URL pair, or as an intent read from
 * Robolectric's shadows. Expected URLs are built from the server base URL in a system property.
 */
package com.lorrelix.homeinn.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.StubServerRule
import com.lorrelix.homeinn.activity.ActDetailActivity
import com.lorrelix.homeinn.activity.ActListActivity
import com.lorrelix.homeinn.activity.ActivationInputActivity
import com.lorrelix.homeinn.activity.BrandDetailActivity
import com.lorrelix.homeinn.activity.BrandsActivity
import com.lorrelix.homeinn.activity.CityChoiceActivity
import com.lorrelix.homeinn.activity.HotScenicActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.MessageActivity
import com.lorrelix.homeinn.activity.MessageDetailActivity
import com.lorrelix.homeinn.activity.NearbyActivity
import com.lorrelix.homeinn.activity.QRCodeScanActivity
import com.lorrelix.homeinn.activity.SplashActivity
import com.lorrelix.homeinn.activity.TravelDetailActivity
import com.lorrelix.homeinn.activity.VerifyActivity
import com.lorrelix.homeinn.dialog
import com.lorrelix.homeinn.findAll
import com.lorrelix.homeinn.model.BrandInfo
import com.lorrelix.homeinn.namefix.NameFixDialog
import com.lorrelix.homeinn.next
import com.lorrelix.homeinn.nextPage
import com.lorrelix.homeinn.openHotel
import com.lorrelix.homeinn.returnTo
import com.lorrelix.homeinn.signIn
import com.lorrelix.homeinn.startApp
import com.lorrelix.homeinn.stubserver.StubServer
import com.lorrelix.homeinn.tap
import com.lorrelix.homeinn.tapText
import com.lorrelix.homeinn.texts
import com.lorrelix.homeinn.toFront
import com.lorrelix.homeinn.toastText
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.waitFor
import com.lorrelix.homeinn.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home tab (MainActivity's first tab) and the screens it and the member's tab open. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @get:Rule
    val server = StubServerRule()

    /**
     * Read from the system property on each access; tests expect URLs as this base plus a path,
     * such as base + "h5/spring".
     */
    private val base get() = System.getProperty("homeinn.server.url")

    /** The home tab, filled for Shanghai, with the welcome of the city's newest event (会员日) over it. */
    private fun home(): MainActivity {
        val main = startApp()
        // The start only counts as done once the welcome dialog's detail button is shown.
        waitFor { dialog()?.findViewById<View>(R.id.welcome_activity_detail_btn)?.isShown == true }
        return main
    }

    /** The row of the home list holding a view with this id, tapped. */
    private fun tapRow(main: Activity, id: Int) {
        val root = main.window.decorView
        // Waits both for the 推荐服务 section and for a view with this id, so the row exists before it
        // is looked up.
        waitFor { withText(root, "推荐服务") != null && findAll(root, id).isNotEmpty() }
        var view = findAll(root, id)[0]
        // Climbs to the first clickable ancestor: an image inside a clickable row taps the row.
        while (!view.isClickable) view = view.parent as View
        tap(view)
    }

    /** The "more" link of the home list's section with this title, tapped. */
    private fun tapMore(main: Activity, title: String) {
        waitFor { withText(main.window.decorView, title) != null }
        // The more link is looked up among the views of the section title's parent.
        tap((withText(main.window.decorView, title)!!.parent as View).findViewById(R.id.home_item_more_text))
    }

    private fun shows(activity: Activity, vararg text: String) =
            waitFor { texts(activity.window.decorView).containsAll(text.toList()) }

    @Test
    fun theWelcomeDetailOpensTheCitysEvent() {
        val main = home()
        tap(dialog()!!.findViewById(R.id.welcome_activity_detail_btn))
        val event = main.next<ActDetailActivity>()
        shows(event, "会员日", "会员日积分翻倍")
    }

    @Test
    fun anEventFromTheListOpensItsPageToJoin() {
        val main = home()
        tapMore(main, "热门活动")
        val list = main.next<ActListActivity>()
        tapText(list.window.decorView, "春季特惠")
        val event = list.next<ActDetailActivity>()
        shows(event, "上海门店连住两晚享九折")
        tapText(event.window.decorView, "立即参加")
        // The event's join button opens a page; the URL is the second half of nextPage's pair.
        assertEquals("${base}h5/spring", event.nextPage().second)
    }

    @Test
    fun aBrandFromTheListShowsItsHotels() {
        val main = home()
        tapMore(main, "品牌推荐")
        val brands = main.next<BrandsActivity>()
        waitFor { withText(brands.window.decorView, "中高端") != null }
        // The brands show as pictures, each holding its brand.
        tap(findAll(brands.window.decorView, View.NO_ID).first { (it.getTag(R.id.tag_first) as BrandInfo?)?.name == "商旅酒店" })
        val brand = brands.next<BrandDetailActivity>()
        shows(brand, "商务出行", "商旅酒店(上海陆家嘴店)", "商旅酒店(北京王府井店)")
        // The list is only that brand's hotels: another brand's hotel must be absent.
        assertFalse(texts(brand.window.decorView).contains("快捷酒店(上海静安寺店)"))
    }

    @Test
    fun aCityChosenMovesTheHomeTabToIt() {
        val main = home()
        // The welcome dialog is closed first, so the tap on the city goes to the tab beneath it.
        tap(dialog()!!.findViewById(com.bthhotels.rulv.R.id.back_btn))
        tap(main.findViewById(R.id.home_city_text))
        val cities = main.next<CityChoiceActivity>()
        tapText(cities.window.decorView, "北京")
        // Choosing a city finishes the chooser at once, before it is returned from.
        assertTrue(cities.isFinishing)
        cities.returnTo(main)
        // Back in front, the home tab shows the city's guide.
        main.toFront()
        waitFor { withText(main.window.decorView, "北京一日游") != null }
        assertEquals("北京", main.findViewById<TextView>(R.id.home_city_text).text.toString())
    }

    @Test
    fun theHomeEntriesOpenTheirScreens() {
        val main = home()
        tap(dialog()!!.findViewById(com.bthhotels.rulv.R.id.back_btn))
        tapText(main.window.decorView, "钟点房")
        // nextPage gives a title and URL pair, compared here as one value.
        assertEquals("钟点房" to "${base}h5/hour", main.nextPage())

        // The recommended spot lists the hot spots of the home tab's city.
        tapRow(main, R.id.rec_scenic_layout)
        shows(main.next<HotScenicActivity>(), "上海热门景点", "外滩")

        // The hot event's card.
        tapRow(main, R.id.act_img)
        shows(main.next<ActDetailActivity>(), "会员日积分翻倍")
    }

    @Test
    fun aServiceWithOptionsOpensTheSheetWhoseRowOpensItsPage() {
        val main = home()
        tap(dialog()!!.findViewById(com.bthhotels.rulv.R.id.back_btn))
        tapText(main.window.decorView, "商旅服务")
        val sheet = dialog()!!.window!!.decorView
        assertEquals("商旅服务", sheet.findViewById<TextView>(R.id.option_dialog_title).text.toString())
        tapText(sheet, "会议预订")
        assertEquals("会议预订" to "${base}h5/business/meeting", main.nextPage())
    }

    @Test
    fun theMembersNextStayShowsOnTheHomeTabItsPhoneOpensTheCallSheetAndTheCardItsDetail() {
        val main = signIn(home())
        // The home tab is selected explicitly before the member's stay card is looked for.
        main.findViewById<View>(com.bthhotels.rulv.R.id.main_tab_home).performClick()
        waitFor { withText(main.window.decorView, "快捷酒店(上海静安寺店)") != null }
        tapText(main.window.decorView, "电话")
        val sheet = dialog()!!
        assertEquals("021-52001001", sheet.findViewById<TextView>(R.id.hotel_tell_text).text.toString())
        tap(sheet.findViewById(R.id.hotel_tell_layout))
        val dial = shadowOf(main).nextStartedActivity
        // Action and data are paired so one assert checks that the dial intent targets the hotel's
        // number.
        assertEquals(Intent.ACTION_DIAL to "tel:021-52001001", dial.action to dial.dataString)
        tapText(main.window.decorView, "快捷酒店(上海静安寺店)")
        shows(main.next<TravelDetailActivity>(), "快捷酒店(上海静安寺店)", "标准大床房")
    }

    @Test
    fun aMessageRowOpensWhatItNames() {
        val main = signIn(home())
        tap(main.findViewById(R.id.img_user_messages))
        val messages = main.next<MessageActivity>()
        // The message list is switched to 我的消息 before its rows are tapped.
        tapText(messages.window.decorView, "我的消息")
        tapText(messages.window.decorView, "服务升级")
        shows(messages.next<MessageDetailActivity>(), "服务升级", "在线选房已覆盖全部上海门店")
        // An event message opens the event's page, not the message detail.
        tapText(messages.window.decorView, "会员日")
        shows(messages.next<ActDetailActivity>(), "会员日积分翻倍")
    }

    @Test
    fun theHotelPageListsTheShopsNearIt() {
        val hotel = openHotel(home(), "快捷酒店(上海静安寺店)")
        tapText(hotel.window.decorView, "查看酒店周边")
        val nearby = hotel.next<NearbyActivity>()
        shows(nearby, "老弄堂本帮菜", "江边咖啡")
        // Only shops near this hotel are listed; one from another city must be absent.
        assertFalse(texts(nearby.window.decorView).contains("胡同涮肉"))
    }

    @Test
    fun aScannedAddressOpensAndATypedActivationCodeIsCheckedByTheServer() {
        val main = signIn(home())
        // Camera permission is granted before the scanner opens, so the scanner does not stop to
        // ask for it.
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        tap(main.findViewById(R.id.img_user_qrcode))
        val scan = main.next<QRCodeScanActivity>()
        // The camera's preview surface comes up and a frame with a QR code of an address is captured.
        val holder = shadowOf(scan.findViewById<SurfaceView>(R.id.preview_view)).fakeSurfaceHolder
        // Each registered callback is told that the surface exists, as a real preview would
        // report.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        scan.f()!!.obtainMessage(com.zxing.google.android.b.a_2.DECODE, qrCode("${base}h5/spring")).sendToTarget()
        waitFor { shadowOf(scan).peekNextStartedActivity() != null }
        val open = shadowOf(scan).nextStartedActivity
        // The scanned address is opened as an ACTION_VIEW intent with the same URL.
        assertEquals(Intent.ACTION_VIEW to "${base}h5/spring", open.action to open.dataString)

        tap(scan.findViewById(R.id.btn_activation_input))
        val input = scan.next<ActivationInputActivity>()
        val code = input.findViewById<EditText>(R.id.code_input)
        code.setText("02100199")
        // The first code is rejected with a toast; the second one, sent next, is accepted.
        tap(input.findViewById(R.id.code_btn))
        waitFor { toastText() == "激活码不正确" }
        code.setText("02100101")
        tap(input.findViewById(R.id.code_btn))
        waitFor { dialog()?.findViewById<TextView>(R.id.alert_content)?.text?.toString() == "激活成功，获得500积分" }
        tap(dialog()!!.findViewById(R.id.second_btn))
        // Only the start of the URL is fixed; anything may follow the activation path.
        assertTrue(input.nextPage().second.startsWith("${base}h5/activation"))
    }

    @Test
    fun anUpdateFoundAtTheStartIsDescribedOnTheMainScreen() {
        val main = startApp()
        // What the start records when the server names a newer version.
        AppPreferences.setUpdateUrl("${base}h5/download")
        AppPreferences.setUpdateInfo("1. 新增酒店自助选房", true, false)
        // Brought back to the front, the main screen reads them and shows the update dialog.
        main.toFront()
        waitFor { dialog()?.findViewById<TextView>(R.id.content_text)?.text?.toString() == "1. 新增酒店自助选房" }
    }

    @Test
    fun aPageNamedByANewIntentOpensOverTheTabItPicks() {
        val main = startApp()
        // The new intent names the member's tab and the Message page, which must then be started
        // over it.
        main.toFront(Intent(main, MainActivity::class.java).putExtra("frag_type", R.id.main_tab_user).putExtra("to_act", "Message"))
        assertEquals(MessageActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }

    @Test
    fun afterSignInTheNextStartShowsTheMembersPopup() {
        signIn(home())
        // The splash is built with the launcher intent, as a fresh start of the app.
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // Waits until the popup has been stored and the splash has started its next screen.
        waitFor { AppPreferences.getPopup() != null && shadowOf(splash).peekNextStartedActivity() != null }
        val main = splash.next<MainActivity>()
        val popup = dialog()!!
        assertTrue(texts(popup.window!!.decorView).containsAll(listOf("邀请好友", "邀请好友注册得积分")))
        tap(popup.findViewById(R.id.second_btn))
        assertEquals("下载" to "${base}h5/invite", main.nextPage())
    }

    @Test
    fun anSmsSignInForANamedAccountAsksItsNameAndRefusesAWrongOne() {
        val main = home()
        tap(dialog()!!.findViewById(com.bthhotels.rulv.R.id.back_btn))
        main.findViewById<View>(R.id.main_tab_user).performClick()
        waitFor { main.findViewById<View>(R.id.register_btn)?.isShown == true }
        tap(main.findViewById(R.id.register_btn))
        val verify = main.next<VerifyActivity>()
        // The seeded member who must give the account's name, 张伟, before a code goes out.
        val namedPhone = "13800138001"
        verify.findViewById<EditText>(R.id.phone_input).setText(namedPhone)
        tap(verify.findViewById(R.id.get_valid_btn))
        // The name dialog is found among the dialogs Robolectric has recorded as shown; the last
        // one is used in case there are several.
        waitFor { ShadowDialog.getShownDialogs().any { it is NameFixDialog && it.isShowing } }
        val fix = ShadowDialog.getShownDialogs().filterIsInstance<NameFixDialog>().last()
        fix.findViewById<EditText>(R.id.name_input).setText("李四")
        tap(fix.findViewById(R.id.second_btn))
        // The check is async; the dialog's state is asserted only once it stops loading.
        waitFor { !fix.isLoading }
        assertTrue(fix.isShowing)
        // A wrong name keeps the dialog open and no SMS code is sent.
        assertNull(StubServer.lastSmsCode(namedPhone))
        fix.findViewById<EditText>(R.id.name_input).setText("张伟")
        tap(fix.findViewById(R.id.second_btn))
        waitFor { !fix.isLoading }
        // The right name closes the dialog and sends the code.
        assertFalse(fix.isShowing)
        assertEquals("验证码已发送", toastText())
        // The code signs the member in.
        verify.findViewById<EditText>(R.id.code_input).setText(StubServer.lastSmsCode(namedPhone))
        tap(verify.findViewById(R.id.next_btn))
        waitFor { AppPreferences.getUserData()?.name == "张伟" }
    }

    /** A camera frame showing a QR code of this text. */
    private fun qrCode(text: String): Bitmap {
        // Encodes the text as a 300 by 300 module matrix.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        // Row-major: index it is x = it % 300, y = it / 300, so 301 is (1, 1); set modules become
        // opaque black, the rest -1, opaque white.
        val pixels = IntArray(300 * 300) { if (matrix[it % 300, it / 300]) 0xFF000000.toInt() else -1 }
        return Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888)
    }
}
