/*
 * Runs end-to-end tests of the member account flows under Robolectric, against a stub server set
 * up by StubServerRule. Each test starts the app, moves between screens with the shared helpers
 * and reads toasts, dialogs and views. Server work finishes asynchronously, so each step waits for
 * the text or screen it expects before going on. The private helpers at the end chain these steps.
 * withSmsCode runs the phone-code step shared by sign-in, registration and password reset;
 * registerForm and register build on it, and loginTab, profile, pastOrders and row reach the
 * screens and list rows the tests act on.
 */
package com.lorrelix.homeinn.jobs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lorrelix.homeinn.MEMBER_PHONE
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.ChangePwdActivity
import com.lorrelix.homeinn.activity.ConfirmActivity
import com.lorrelix.homeinn.activity.HotelRoomActivity
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.activity.MessageActivity
import com.lorrelix.homeinn.activity.OrderDetailActivity
import com.lorrelix.homeinn.activity.RetrieveActivity
import com.lorrelix.homeinn.activity.SelfServiceActivity
import com.lorrelix.homeinn.activity.SettingActivity
import com.lorrelix.homeinn.activity.StoreOrderActivity
import com.lorrelix.homeinn.activity.UpdateCtfActivity
import com.lorrelix.homeinn.activity.UserDetailActivity
import com.lorrelix.homeinn.activity.UserOrderActivity
import com.lorrelix.homeinn.activity.VerifyActivity
import com.lorrelix.homeinn.api.ServiceFactory
import com.lorrelix.homeinn.dialog
import com.lorrelix.homeinn.namefix.NameFixDialog
import com.lorrelix.homeinn.next
import com.lorrelix.homeinn.nextPage
import com.lorrelix.homeinn.signIn
import com.lorrelix.homeinn.StubServerRule
import com.lorrelix.homeinn.startApp
import com.lorrelix.homeinn.stubserver.StubServer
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

/** The seeded member who is asked for the account's name, 张伟, before a code goes out; no ID number yet. */
private const val NAMED_PHONE = "13800138001"

/** The member's account, reached from the user tab. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @get:Rule
    val server = StubServerRule()

    @Test
    fun signInOnTheUserTabRefusesABadPhoneAndOpensTheMembersTab() {
        val main = loginTab(startApp())
        // Seven digits fail the phone-or-email check, so no user data is stored.
        main.findViewById<EditText>(R.id.login_id_input).setText("1380013")
        main.findViewById<EditText>(R.id.login_pwd_input).setText("secret1")
        tap(main.findViewById(R.id.login_confirm_btn))
        assertEquals("请输入正确的手机号或邮箱", toastText())
        assertNull(AppPreferences.getUserData())

        // After the refused attempt, signIn with its default phone succeeds, and that member's
        // name shows on the tab.
        signIn(main)
        assertEquals("李明", main.findViewById<TextView>(R.id.user_name_text).text.toString())
    }

    @Test
    fun aMemberSignsInWithTheSmsCodeSentToThePhone() {
        val main = loginTab(startApp())
        tap(main.findViewById(R.id.register_btn))
        // The registration entry opens VerifyActivity, and a phone that already belongs to a
        // member signs in from there.
        val verify = main.next<VerifyActivity>()
        withSmsCode(verify, R.id.phone_input, MEMBER_PHONE)
        // The intent VerifyActivity started is handed to main, which comes back to the front.
        main.toFront(shadowOf(verify).nextStartedActivity)

        main.findViewById<View>(R.id.main_tab_user).performClick()
        waitFor { main.findViewById<View>(R.id.user_name_text)?.isShown == true }
        assertEquals("李明", main.findViewById<TextView>(R.id.user_name_text).text.toString())
    }

    @Test
    fun aNewPhoneRegistersWithItsSmsCodeAndThenSignsInAsTheNewMember() {
        // register ends on the sign-in form, so the new member still has to sign in.
        val main = register(startApp(), "13900000001", "赵磊")
        signIn(main, "13900000001")
        assertEquals("赵磊", main.findViewById<TextView>(R.id.user_name_text).text.toString())
    }

    @Test
    fun registeringWaitsForTheTermsToBeTicked() {
        val confirm = registerForm(startApp(), "13900000002")
        // After one tap on the terms box, Next stays disabled even though the name and password
        // are filled, so the tap has left the terms unticked.
        tap(confirm.findViewById(R.id.check_btn))
        confirm.findViewById<EditText>(R.id.name_input).setText("赵磊")
        confirm.findViewById<EditText>(R.id.pwd_input).setText("secret1")
        assertFalse(confirm.findViewById<View>(R.id.next_btn).isEnabled)
    }

    @Test
    fun aForgottenPasswordIsResetWithTheSmsCodeSentToThePhone() {
        val main = loginTab(startApp())
        tap(main.findViewById(R.id.find_pwd_btn))
        val retrieve = main.next<RetrieveActivity>()
        // This member's account asks for its name before a code is sent, so the name is passed
        // along.
        withSmsCode(retrieve, R.id.tel_input, NAMED_PHONE, "张伟")
        val confirm = retrieve.next<ConfirmActivity>()
        // The name typed into the prompt reaches the reset screen as its find_name extra.
        assertEquals("张伟", confirm.intent.getStringExtra("find_name"))
        confirm.findViewById<EditText>(R.id.pwd_input).setText("newpass1")
        tap(confirm.findViewById(R.id.next_btn))
        waitFor { toastText() == "密码重置成功，请重新登录" }
        // The success message stays up as a dialog; the screen is expected to finish once it is
        // dismissed.
        dialog()!!.dismiss()
        waitFor { confirm.isFinishing }
    }

    @Test
    fun changingThePasswordSignsTheMemberOut() {
        val main = signIn(startApp())
        val profile = profile(main)
        tap(profile.findViewById(R.id.change_pwd_btn))
        val change = profile.next<ChangePwdActivity>()
        change.findViewById<EditText>(R.id.old_pwd_input).setText("secret1")
        change.findViewById<EditText>(R.id.new_pwd_input).setText("secret2")
        tap(change.findViewById(R.id.edit_commit_btn))
        waitFor { toastText() == "密码修改成功，请重新登录" }
        dialog()!!.dismiss()
        // A new activity is started for sign-in; handing it to main shows the user tab's form with
        // no stored user.
        waitFor { shadowOf(change).peekNextStartedActivity() != null }
        main.toFront(shadowOf(change).nextStartedActivity)
        waitFor { main.findViewById<View>(R.id.login_confirm_btn)?.isShown == true }
        assertNull(AppPreferences.getUserData())
    }

    @Test
    fun anIdNumberGivenOnTheProfileShowsThereMasked() {
        val main = signIn(startApp(), NAMED_PHONE)
        var profile = profile(main)
        assertEquals("暂无", profile.findViewById<TextView>(R.id.user_card_text).text.toString())
        tap(profile.findViewById(R.id.user_card_layout))
        val update = profile.next<UpdateCtfActivity>()
        // The profile is expected to show an 18-digit number as its first three and last three
        // digits with twelve asterisks between.
        update.findViewById<EditText>(R.id.ctf_input).setText("440305199208156727")
        tap(update.findViewById(R.id.ctf_yes_btn))
        waitFor { toastText() == "保存成功" }
        dialog()!!.dismiss()
        waitFor { update.isFinishing }
        // Back on the profile, the number shows, and its row now opens the page that changes it.
        profile.toFront()
        waitFor { profile.text(R.id.user_card_text) == "440************727" }
        tap(profile.findViewById(R.id.user_card_layout))
        // nextPage reads back the title of the page just opened; with a number on file, the row
        // leads to the page that changes it.
        assertEquals("修改身份证号", profile.nextPage().first)

        profile.onBackPressed()
        main.toFront()
        // The stored user data is updated in the background, so the test waits for the number
        // there before opening the profile again.
        waitFor { AppPreferences.getUserData()!!.ctf_code.isNotEmpty() }
        profile = profile(main)
        assertEquals("440************727", profile.findViewById<TextView>(R.id.user_card_text).text.toString())
    }

    @Test
    fun loggingOutOnTheProfileBringsBackTheSignInForm() {
        val main = signIn(startApp())
        val profile = profile(main)
        tap(profile.findViewById(R.id.cancel_user_btn))
        // The logout confirmation is the current dialog, and its second_btn confirms it.
        assertEquals("确定退出当前账号吗？", dialog()!!.findViewById<TextView>(R.id.alert_content).text.toString())
        tap(dialog()!!.findViewById(R.id.second_btn))
        // The profile finishes right after the confirmation, with no wait needed.
        assertTrue(profile.isFinishing)
        main.toFront()
        waitFor { main.findViewById<View>(R.id.login_confirm_btn)?.isShown == true }
        assertNull(AppPreferences.getUserData())
    }

    @Test
    fun thePushSwitchInTheSettingsStaysAsSet() {
        val main = loginTab(startApp())
        tap(main.findViewById(R.id.setting_btn))
        val settings = main.next<SettingActivity>()
        assertEquals(R.drawable.check_btn_open, pushIcon(settings))
        tap(settings.findViewById(R.id.push_checker))
        // The switch's icon tells its state: one tap turns it from check_btn_open to
        // check_btn_close.
        assertEquals(R.drawable.check_btn_close, pushIcon(settings))

        settings.onBackPressed()
        tap(main.findViewById(R.id.setting_btn))
        // A newly opened settings screen still shows the switch off, so the setting outlives the
        // screen.
        assertEquals(R.drawable.check_btn_close, pushIcon(main.next()))
    }

    @Test
    fun theUpdateCheckInTheSettingsSaysTheAppIsCurrent() {
        val main = loginTab(startApp())
        tap(main.findViewById(R.id.setting_btn))
        val settings = main.next<SettingActivity>()
        tap(settings.findViewById(R.id.update_btn))
        waitFor { toastText() == "已是最新版本" }
    }

    @Test
    fun bookingAgainFromAPastOrderOpensThatHotelsRooms() {
        val orders = pastOrders(signIn(startApp()))
        // row finds the order row showing this hotel, and its again_btn opens the hotel's rooms.
        tap(row(orders.findViewById(R.id.order_list), "商旅酒店(北京王府井店)").findViewById(R.id.again_btn))
        val rooms = orders.next<HotelRoomActivity>()
        waitFor { withText(rooms.window.decorView, "商旅酒店(北京王府井店)") != null }
    }

    @Test
    fun aPastOrderDeletedFromTheListLeavesIt() {
        val orders = pastOrders(signIn(startApp()))
        val list = orders.findViewById<View>(R.id.order_list)
        // tapText looks for 删除 only inside that order's row.
        tapText(row(list, "商旅酒店(北京王府井店)"), "删除")
        assertEquals("确定删除该订单吗？", dialog()!!.findViewById<TextView>(R.id.alert_content).text.toString())
        tap(dialog()!!.findViewById(R.id.second_btn))
        waitFor { toastText() == "删除成功" }
        // Only the deleted order leaves the list; the other past order stays.
        assertNull(withText(list, "商旅酒店(北京王府井店)"))
        assertTrue(withText(list, "快捷酒店(上海静安寺店)") != null)
    }

    @Test
    fun anUpcomingStayCancelledOnItsDetailLeavesTheCurrentOrders() {
        val main = signIn(startApp())
        tap(main.findViewById(R.id.user_order_layout))
        val orders = main.next<UserOrderActivity>()
        tapText(orders.findViewById(R.id.order_list), "快捷酒店(上海静安寺店)")
        val detail = orders.next<OrderDetailActivity>()
        // 申请取消 is in the detail's list, and the second button of its confirmation cancels the
        // order.
        tapText(detail.findViewById(R.id.detail_rv), "申请取消")
        assertEquals("确定要取消该订单吗？", dialog()!!.findViewById<TextView>(R.id.alert_content).text.toString())
        tap(dialog()!!.findViewById(R.id.second_btn))
        waitFor { toastText() == "订单已取消" }
        dialog()!!.dismiss()
        waitFor { detail.isFinishing }
        orders.toFront()
        // With its one current stay cancelled, the current-orders list shows its empty text.
        waitFor { withText(orders.window.decorView, "暂无订单") != null }
    }

    @Test
    fun storeOrdersListBothShopsAndOpenAnOrdersPage() {
        val main = signIn(startApp())
        tap(main.findViewById(R.id.user_store_layout))
        val store = main.next<StoreOrderActivity>()
        val list = store.findViewById<View>(R.id.order_list)
        waitFor { withText(list, "双人早餐券") != null }
        // The first tab is expected to list the first shop's order with its status, item count and
        // price.
        assertTrue(texts(list).containsAll(listOf("已支付", "共1件商品", "60元")))

        // content_tab_right switches to the second shop; tapping an order there opens its page,
        // which nextPage reads back.
        tap(store.findViewById(R.id.content_tab_right))
        tapText(list, "旅行收纳袋")
        assertTrue(texts(list).containsAll(listOf("已发货", "1500积分+0元")))
        val (title, url) = store.nextPage()
        assertEquals("订单详情", title)
        // The url is passed as the failure message, so a mismatch shows the actual link.
        assertTrue(url, url.endsWith("h5/store/S30001"))
    }

    @Test
    fun theMessageOfABookedStayOpensItsSelfServiceHub() {
        val main = signIn(startApp())
        // A stay starting tomorrow and lasting two nights.
        val day = LocalDate.now().plusDays(1)
        // A stay booked as the booking form sends it; its message leads to the hub.
        ServiceFactory.getOrderService().postCreateOrder(mapOf("hotel_code" to "021001", "room_type" to "ST",
                "start_date" to "$day", "end_date" to "${day.plusDays(2)}", "contact_name" to "李明", "contact_phone" to MEMBER_PHONE)).execute()
        // The order is created straight through the API, so its booking message is waiting when
        // the message list opens.
        tap(main.findViewById(R.id.img_user_messages))
        val messages = main.next<MessageActivity>()
        tap(messages.findViewById(R.id.content_tab_right))
        tapText(messages.findViewById(R.id.message_list), "预订成功")
        val hub = messages.next<SelfServiceActivity>()
        waitFor { hub.findViewById<View>(R.id.self_hotel_name).isShown }
        // The hub is expected to show the hotel, the dates joined by 至 with the night count, and
        // the self room-choice entry.
        assertTrue(texts(hub.window.decorView).containsAll(listOf("快捷酒店(上海静安寺店)", "$day 至 ${day.plusDays(2)} 共2晚", "自助选房")))
        tapText(hub.findViewById(R.id.service_container), "客房服务")
        val (title, url) = hub.nextPage()
        assertEquals("客房服务", title)
        assertTrue(url, url.endsWith("h5/service/room"))
    }

    /** The user tab's sign-in form. */
    private fun loginTab(main: MainActivity): MainActivity {
        main.findViewById<View>(R.id.main_tab_user).performClick()
        waitFor { main.findViewById<View>(R.id.login_confirm_btn)?.isShown == true }
        return main
    }

    /**
     * Types the phone, asks for a code (giving the account's name when asked for it), types the code
     * the server sent and goes on to the next screen.
     */
    private fun withSmsCode(screen: Activity, phoneInput: Int, phone: String, name: String? = null) {
        screen.findViewById<EditText>(phoneInput).setText(phone)
        tap(screen.findViewById(R.id.get_valid_btn))
        // When a name is given, the name prompt's toast is expected before any code is sent.
        if (name != null) {
            waitFor { toastText() == "请输入账户姓名" }
            dialog()!!.dismiss()
            // The name goes into the newest NameFixDialog still showing, found among every dialog
            // Robolectric has recorded.
            val ask = ShadowDialog.getShownDialogs().last { it is NameFixDialog && it.isShowing }
            ask.findViewById<EditText>(R.id.name_input).setText(name)
            tap(ask.findViewById(R.id.second_btn))
        }
        // StubServer keeps the last code it sent to each phone; the test waits until one exists
        // and types it in.
        waitFor { StubServer.lastSmsCode(phone) != null }
        screen.findViewById<EditText>(R.id.code_input).setText(StubServer.lastSmsCode(phone))
        tap(screen.findViewById(R.id.next_btn))
        // A started activity shows the code was accepted, and callers pick that activity up with
        // next.
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
    }

    /** Registers this phone from the user tab, back on the user tab's sign-in form. */
    private fun register(main: MainActivity, phone: String, name: String): MainActivity {
        val confirm = registerForm(main, phone)
        confirm.findViewById<EditText>(R.id.name_input).setText(name)
        confirm.findViewById<EditText>(R.id.pwd_input).setText("secret1")
        tap(confirm.findViewById(R.id.next_btn))
        waitFor { toastText() == "注册成功" }
        dialog()!!.dismiss()
        // Registering ends by starting an activity, which is handed to main so the app returns to
        // the user tab's sign-in form.
        waitFor { shadowOf(confirm).peekNextStartedActivity() != null }
        return main.toFront(shadowOf(confirm).nextStartedActivity)
    }

    /** The user tab's 注册 → the phone's code → the form for the new member's name and password. */
    private fun registerForm(main: MainActivity, phone: String): ConfirmActivity {
        tap(loginTab(main).findViewById(R.id.register_btn))
        val verify = main.next<VerifyActivity>()
        withSmsCode(verify, R.id.phone_input, phone)
        return verify.next()
    }

    /** The member's profile, opened from the user tab's banner. */
    private fun profile(main: MainActivity): UserDetailActivity {
        waitFor { main.findViewById<View>(R.id.user_login_top_banner)?.isShown == true }
        tap(main.findViewById(R.id.user_login_top_banner))
        return main.next()
    }

    /**
     * createdFromResId gives the drawable resource the switch icon was set from.
     */
    private fun pushIcon(settings: SettingActivity) =
            shadowOf(settings.findViewById<ImageView>(R.id.push_checker).drawable).createdFromResId

    /** The member's order list on its past-orders tab, from the user tab. */
    private fun pastOrders(main: MainActivity): UserOrderActivity {
        tap(main.findViewById(R.id.user_order_layout))
        val orders = main.next<UserOrderActivity>()
        // The tab is tapped only once it is enabled, and the list is awaited until the past order
        // appears.
        waitFor { orders.findViewById<View>(R.id.content_tab_right).isEnabled }
        tap(orders.findViewById(R.id.content_tab_right))
        waitFor { withText(orders.findViewById(R.id.order_list), "商旅酒店(北京王府井店)") != null }
        return orders
    }

    /** The row of the list that shows this text. */
    private fun row(list: View, text: String): View {
        val shown = withText(list, text)!!
        // Goes through the list's direct children and returns the one whose subtree holds that
        // very text view, so taps within it stay on that order.
        return (0 until (list as ViewGroup).childCount).map { list.getChildAt(it) }.first { withText(it, text) === shown }
    }
}
