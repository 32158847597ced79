/*
 * Robolectric tests that start the app, sign in and book a room up to the order form, then
 * exercise the form's extras and the ways of paying, against the stub server the rule supplies.
 * Each test chains screens by activity hand-offs: bookRoom gives the form, submit turns it into
 * the pay screen, and payBy or payWithTheCodeSent carry it on to a payment screen or the success
 * page. addTickets walks the ticket screens and returns to the form, so it must run before the
 * form is submitted. The paid flag set through PayHelper is cleared after each test by unpaid.
 */
package com.lorrelix.homeinn.jobs

import android.app.Activity
import android.content.pm.PackageInfo
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alipay.PayHelper
import com.lorrelix.homeinn.MEMBER_PHONE
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.StubServerRule
import com.lorrelix.homeinn.activity.AliPayActivity
import com.lorrelix.homeinn.activity.LandmarkTicketActivity
import com.lorrelix.homeinn.activity.OrderDetailActivity
import com.lorrelix.homeinn.activity.OrderPayActivity
import com.lorrelix.homeinn.activity.OrderSubmitActivity
import com.lorrelix.homeinn.activity.PaySuccessActivity
import com.lorrelix.homeinn.activity.ScenicProductInfoActivity
import com.lorrelix.homeinn.activity.TravelerAddActivity
import com.lorrelix.homeinn.activity.UnionPayActivity
import com.lorrelix.homeinn.activity.UnionVerifyActivity
import com.lorrelix.homeinn.activity.UserContactActivity
import com.lorrelix.homeinn.activity.WalletPwdSettingActivity
import com.lorrelix.homeinn.bindNewCard
import com.lorrelix.homeinn.bookRoom
import com.lorrelix.homeinn.dialog
import com.lorrelix.homeinn.dialog.WalletPwdDialog
import com.lorrelix.homeinn.findAll
import com.lorrelix.homeinn.next
import com.lorrelix.homeinn.returnTo
import com.lorrelix.homeinn.signIn
import com.lorrelix.homeinn.startApp
import com.lorrelix.homeinn.stubserver.StubServer
import com.lorrelix.homeinn.tap
import com.lorrelix.homeinn.tapText
import com.lorrelix.homeinn.text
import com.lorrelix.homeinn.texts
import com.lorrelix.homeinn.toastText
import com.lorrelix.homeinn.waitFor
import com.lorrelix.homeinn.withText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** Booking a stay: the order form, its extras and paying for the order. */
@RunWith(RobolectricTestRunner::class)
class BookingTest {

    /**
     * Rule applied around each test; the tests also read SMS codes and set third-party payment
     * state through StubServer's static calls.
     */
    @get:Rule
    val server = StubServerRule()

    @Test
    fun withTheWalletSwitchedOnItsPartIsPaidWithThePasswordAndAlipayAsksForTheRest() {
        val form = bookRoom(signIn(startApp()), "商旅酒店(上海陆家嘴店)", "行政套房")
        val pay = submit(form)
        // Read as a number before the wallet is applied, so the last check can subtract the
        // wallet's 500 from it: a total of 1200 must end as "700".
        val total = pay.findViewById<TextView>(R.id.order_price_text).text.toString().toInt()
        // The view tree can hold more than one wallet checker; the wait and the tap use the shown
        // one, and single fails unless exactly one is visible.
        waitFor { findAll(pay.window.decorView, R.id.extra_wallet_checker).any { it.isShown } }
        tap(findAll(pay.window.decorView, R.id.extra_wallet_checker).single { it.isShown })
        tap(pay.findViewById(R.id.commit_order_btn))
        // The member has no wallet password yet: the pay screen offers to set one.
        waitFor { dialog()?.let { withText(it.window!!.decorView, "去设置") } != null }
        tapText(dialog()!!.window!!.decorView, "去设置")
        val setting = pay.next<WalletPwdSettingActivity>()
        setting.findViewById<EditText>(R.id.new_pwd_input).setText("135790")
        tap(setting.findViewById(R.id.commit_btn))
        // Waiting for the setting screen to finish puts the pay screen back in front before its
        // button is tapped again.
        waitFor { setting.isFinishing }

        // With a password now set, the same button opens the password dialog instead of the offer
        // to set one.
        tap(pay.findViewById(R.id.commit_order_btn))
        waitFor { dialog() is WalletPwdDialog }
        // Keys tapped in this order type 135790, the password just set.
        listOf(R.id.pwd_1, R.id.pwd_3, R.id.pwd_5, R.id.pwd_7, R.id.pwd_9, R.id.pwd_0).forEach { tap(dialog()!!.findViewById(it)) }
        waitFor { toastText() == "钱包支付成功" }
        // The balance of 500 went on the order; Alipay is asked for what is left.
        waitFor { shadowOf(pay).peekNextStartedActivity() != null }
        assertEquals(AliPayActivity::class.java.name, shadowOf(pay).nextStartedActivity.component!!.className)
        assertEquals("${total - 500}", pay.findViewById<TextView>(R.id.order_price_text).text.toString())
    }

    @Test
    fun switchingTheWalletOnFromCreditStayTurnsTheButtonToPaying() {
        // Before the wallet is switched on, the button offers 立即授权, the credit-stay action.
        val pay = submit(bookRoom(signIn(startApp()), "商旅酒店(上海陆家嘴店)", "行政套房"))
        waitFor { findAll(pay.window.decorView, R.id.extra_wallet_checker).any { it.isShown } }
        assertEquals("立即授权", pay.text(R.id.commit_order_btn))
        tap(findAll(pay.window.decorView, R.id.extra_wallet_checker).single { it.isShown })
        assertEquals("立即支付", pay.text(R.id.commit_order_btn))
        // Credit stay can't be chosen beside the wallet.
        var credit = withText(pay.window.decorView, "信用住 （本单不支持）")!!
        // Climbs from the label to the direct child of the RecyclerView, the row whose enabled
        // state is asserted.
        while (credit.parent !is RecyclerView) credit = credit.parent as View
        assertFalse(credit.isEnabled)
    }

    @Test
    fun adultTicketsComeBackAsAdultTicketsAfterAnotherGoodsWasOpened() {
        val form = bookRoom(signIn(startApp()), "快捷酒店(上海静安寺店)", "标准大床房")
        // The child goods is opened with 0, so only its date panel is closed; the form must still
        // list the adult tickets alone.
        addTickets(form, "成人票" to 3, "儿童票" to 0)
        val screen = form.window.decorView
        waitFor { withText(screen, "豫园门票") != null }
        // Each ticket title is joined with the count from its own row; three adults at ¥40 give
        // the one entry expected.
        assertEquals(listOf("成人票 ¥40 x 3张"), findAll(screen, R.id.scenic_ticket_title).map {
            "${(it as TextView).text} ${(it.parent as View).findViewById<TextView>(R.id.scenic_ticket_num).text}"
        })
    }

    @Test
    fun aTravellerWithAPassportTakesTickets() {
        val form = bookRoom(signIn(startApp()), "快捷酒店(上海静安寺店)", "标准大床房")
        // The passport route succeeds if the form comes back listing the ticket product.
        addTickets(form, "成人票" to 1, passport = "E12345678")
        waitFor { withText(form.window.decorView, "豫园门票") != null }
    }

    @Test
    fun theFormsTotalWithTicketsIsWhatTheOrderComesTo() {
        val form = bookRoom(signIn(startApp()), "快捷酒店(上海静安寺店)", "标准大床房")
        addTickets(form, "成人票" to 3)
        val total = form.findViewById<TextView>(R.id.order_price_text).text.toString()
        // The price detail counts each ticket too.
        tap(form.findViewById(R.id.price_click_layout))
        // Three adult tickets at 40 each show as 120.0 in the price detail, as a decimal.
        assertEquals("120.0", (withText(dialog()!!.window!!.decorView, "景点门票 x 3张")!!.parent as View)
                .findViewById<TextView>(R.id.item_price_price).text.toString())
        dialog()!!.dismiss()
        // The pay screen's amount must equal the form's text exactly, as read before submitting.
        assertEquals(total, submit(form).findViewById<TextView>(R.id.order_price_text).text.toString())
    }

    @After
    fun unpaid() {
        // Clears the paid flag that thePaySuccessPageOpensTheOrdersDetail sets, so it can't carry
        // into later tests.
        PayHelper.setPaid(false)
    }

    @Test
    fun aFormWithAChosenContactSubmitsTheOrderAndOpensThePayScreenWithItsAmountAndContact() {
        val form = bookRoom(signIn(startApp()), "快捷酒店(上海静安寺店)", "标准大床房")
        // The contact entry is searched only inside the form's list, submit_rv.
        tapText(form.findViewById(R.id.submit_rv), "联系人")
        val contacts = form.next<UserContactActivity>()
        tapText(contacts.window.decorView, "王芳")
        contacts.returnTo(form)
        val total = form.text(R.id.order_price_text)

        val pay = submit(form)
        assertEquals(total, pay.text(R.id.order_price_text))
        // The pay screen shows the chosen contact with the phone masked.
        assertTrue(texts(pay.window.decorView).contains("王芳 139*****000"))
    }

    @Test
    fun unionPayWithTheSavedCardPaysWithTheCodeSentToItsPhone() {
        val pay = submit(bookRoom(signIn(startApp()), "快捷酒店(上海静安寺店)", "标准大床房"))
        // Read on the pay screen, because the success page must repeat this amount in its
        // sentence.
        val amount = pay.text(R.id.order_price_text)
        val union = payBy<UnionPayActivity>(pay, "银联支付")
        // union_next_btn is the saved-card screen's pay button.
        val success = payWithTheCodeSent(union, R.id.union_next_btn)
        waitFor { success.findViewById<View>(R.id.pay_des).isShown }
        assertEquals("您已成功支付${amount}元", success.text(R.id.pay_des))
    }

    @Test
    fun unionPayWithANewCardBindsItByTheCodeSentAndPays() {
        val pay = submit(bookRoom(signIn(startApp()), "快捷酒店(上海静安寺店)", "标准大床房"))
        val union = payBy<UnionPayActivity>(pay, "银联支付")
        tap(union.findViewById(R.id.union_bank_layout))
        tap(dialog()!!.findViewById(R.id.union_new_card))
        // The card is given twice: as bare digits and in its grouped form with spaces.
        val bind = union.next<UnionVerifyActivity>().bindNewCard("6222021234567890", "6222 0212 3456 7890")
        bind.findViewById<EditText>(R.id.union_cvn_number).setText("123")
        tap(bind.findViewById(R.id.union_data_layout))
        // The date picker is confirmed with whatever it shows.
        tap(dialog()!!.findViewById(R.id.btn_done))

        val success = payWithTheCodeSent(bind, R.id.union_pay_btn)
        // The order code must reach the success page unchanged from the pay screen's intent.
        assertEquals(pay.intent.getStringExtra("order_code"), success.intent.getStringExtra("order_code"))
    }

    @Test
    fun thePaySuccessPageOpensTheOrdersDetail() {
        // Installing a package under Alipay's client package name makes the client appear
        // installed to the app.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        PayHelper.setPaid(true)
        // Both flags are set before paying, so the Alipay route ends on the success page.
        StubServer.setThirdPartyPaid(true)
        val pay = submit(bookRoom(signIn(startApp()), "快捷酒店(上海静安寺店)", "标准大床房"))
        val amount = pay.text(R.id.order_price_text)
        val success = payBy<AliPayActivity>(pay, "支付宝").next<PaySuccessActivity>()
        tapText(success.window.decorView, "查看订单详情")

        val detail = success.next<OrderDetailActivity>()
        // The detail loads asynchronously; once 已支付 shows, the hotel, room and amount are checked.
        waitFor { texts(detail.window.decorView).contains("已支付") }
        assertTrue(texts(detail.window.decorView).containsAll(listOf("快捷酒店(上海静安寺店)", "标准大床房", amount)))
    }

    /** The order form's 提交订单 → the pay screen, once it shows the order's amount due. */
    private fun submit(form: OrderSubmitActivity): OrderPayActivity {
        tap(form.findViewById(R.id.commit_order_btn))
        val pay = form.next<OrderPayActivity>()
        // Callers read order_price_text right after returning, so the wait for the price layout
        // must come first.
        waitFor { pay.findViewById<View>(R.id.layout_price).isShown }
        return pay
    }

    /**
     * The order form's 景点门票 → 豫园门票 → each goods opened in turn and so many of it taken for
     * today (none: its calendar is only closed again) → the member as traveller, by ID card or by
     * the passport given → back on the form.
     */
    private fun addTickets(form: OrderSubmitActivity, vararg goods: Pair<String, Int>, passport: String? = null) {
        tapText(form.window.decorView, "景点门票")
        val products = form.next<LandmarkTicketActivity>()
        // The product is found by its address text in the list.
        tapText(products.window.decorView, "黄浦区安仁街218号")
        val product = products.next<ScenicProductInfoActivity>()
        // Held once and read on every pass, as the + and − taps change it in place.
        val count = product.findViewById<TextView>(R.id.txt_ticket_num)
        for ((name, wanted) in goods) {
            tapText(product.window.decorView, name)
            waitFor { product.findViewById<View>(R.id.layout_ticket_date).isShown }
            if (wanted == 0) {
                // A goods wanted 0 times has its date panel closed without a date or count.
                tap(product.findViewById<View>(R.id.layout_ticket_date).findViewById(R.id.btn_close))
                continue
            }
            // Today's day of the month is tapped in the calendar pager; on the 7th it taps "7".
            tapText(product.findViewById(R.id.vp_calendar), LocalDate.now().dayOfMonth.toString())
            // Steps the count toward the wanted number: if it shows 1 and 3 are wanted, btn_add is
            // tapped twice; a count above the wanted one is tapped down with btn_dec.
            while (count.text.toString().toInt() != wanted) {
                tap(product.findViewById(if (count.text.toString().toInt() < wanted) R.id.btn_add else R.id.btn_dec))
            }
            // Confirms this goods before the next one is opened.
            tap(product.findViewById(R.id.btn_scenic_product))
        }
        // Tapped once more after all goods, it moves on to the traveller screen.
        tap(product.findViewById(R.id.btn_scenic_product))
        val traveller = product.next<TravelerAddActivity>()
        if (passport != null) {
            tap(traveller.findViewById(R.id.txt_traveller_credentials_type))
            // The passport entry is chosen in the credential type dialog; without a passport the
            // default type takes the ID number.
            tap(dialog()!!.findViewById(R.id.txt_credentials_type_huzhao))
        }
        traveller.findViewById<EditText>(R.id.input_credential).setText(passport ?: "110101199003074514")
        tap(traveller.findViewById(R.id.btn_submit))
        // Screens are closed back in the order they opened: traveller, product, product list, then
        // the form.
        traveller.returnTo(product)
        product.returnTo(products)
        products.returnTo(form)
    }

    /** On a UnionPay screen: a code asked for, typed in as sent, and the payment made as the provider reports it paid. */
    private fun payWithTheCodeSent(screen: Activity, payButton: Int): PaySuccessActivity {
        tap(screen.findViewById(R.id.union_valid_btn))
        waitFor { toastText() == "验证码已发送" }
        // The code typed is the one the stub server last sent to the member's phone.
        screen.findViewById<EditText>(R.id.union_valid_code_input).setText(StubServer.lastSmsCode(MEMBER_PHONE))
        // Set before the pay tap, so the provider reports the payment as made.
        StubServer.setThirdPartyPaid(true)
        tap(screen.findViewById(payButton))
        // next is given PaySuccessActivity through this method's return type.
        return screen.next()
    }

    /** The pay screen's method chosen and 立即支付 tapped: that method's screen. */
    private inline fun <reified T : Activity> payBy(pay: OrderPayActivity, method: String): T {
        // The method row is chosen inside the pay screen's method list, pay_rv.
        tapText(pay.findViewById(R.id.pay_rv), method)
        tap(pay.findViewById(R.id.commit_order_btn))
        // Reified T lets next return the screen that the chosen method opens.
        return pay.next()
    }
}
