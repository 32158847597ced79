package com.lorrelix.homeinn.jobs

import android.app.Activity
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alipay.PayHelper
import com.lorrelix.homeinn.MEMBER_PHONE
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.StubServerRule
import com.lorrelix.homeinn.activity.AliPayActivity
import com.lorrelix.homeinn.activity.HotelRoomActivity
import com.lorrelix.homeinn.activity.OrderDetailActivity
import com.lorrelix.homeinn.activity.OrderPayActivity
import com.lorrelix.homeinn.activity.OrderSubmitActivity
import com.lorrelix.homeinn.activity.PaySuccessActivity
import com.lorrelix.homeinn.activity.UnionBindActivity
import com.lorrelix.homeinn.activity.UnionPayActivity
import com.lorrelix.homeinn.activity.UnionVerifyActivity
import com.lorrelix.homeinn.activity.UserContactActivity
import com.lorrelix.homeinn.dialog
import com.lorrelix.homeinn.findAll
import com.lorrelix.homeinn.next
import com.lorrelix.homeinn.returnTo
import com.lorrelix.homeinn.signIn
import com.lorrelix.homeinn.startApp
import com.lorrelix.homeinn.stubserver.StubServer
import com.lorrelix.homeinn.tap
import com.lorrelix.homeinn.tapText
import com.lorrelix.homeinn.texts
import com.lorrelix.homeinn.toastText
import com.lorrelix.homeinn.waitFor
import com.lorrelix.homeinn.withText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Booking a room and paying for it: the hotel tab's list → rooms page → booking form → pay screen. */
@RunWith(RobolectricTestRunner::class)
class BookingTest {

    @get:Rule
    val server = StubServerRule()

    @After
    fun unpaid() {
        PayHelper.setPaid(false)
    }

    @Test
    fun aFilledFormSubmitsTheOrderAndOpensThePayScreenWithItsAmount() {
        val form = bookingForm()
        tapText(form.findViewById(R.id.submit_rv), "联系人")
        val contacts = form.next<UserContactActivity>()
        tapText(contacts.window.decorView, "王芳")
        contacts.returnTo(form)
        val total = text(form, R.id.order_price_text)

        val pay = submit(form)
        assertEquals(total, text(pay, R.id.order_price_text))
        assertTrue(texts(pay.window.decorView).contains("王芳 139*****000"))
    }

    @Test
    fun unionPayWithTheSavedCardPaysWithTheCodeSentToItsPhone() {
        val pay = submit(bookingForm())
        val amount = text(pay, R.id.order_price_text)
        val union = payBy<UnionPayActivity>(pay, "银联支付")
        val success = payWithTheCodeSent(union, R.id.union_next_btn)
        waitFor { success.findViewById<View>(R.id.pay_des).isShown }
        assertEquals("您已成功支付${amount}元", text(success, R.id.pay_des))
    }

    @Test
    fun unionPayWithANewCardBindsItByTheCodeSentAndPays() {
        val pay = submit(bookingForm())
        val union = payBy<UnionPayActivity>(pay, "银联支付")
        tap(union.findViewById(R.id.union_bank_layout))
        tap(dialog()!!.findViewById(R.id.union_new_card))
        val verify = union.next<UnionVerifyActivity>()
        verify.findViewById<EditText>(R.id.union_card_num_input).setText("6222021234567890")
        tap(verify.findViewById(R.id.union_next_btn))

        val bind = verify.after<UnionBindActivity>()
        assertEquals("6222 0212 3456 7890", text(bind, R.id.union_card_num))
        bind.findViewById<EditText>(R.id.union_phone_num).setText(MEMBER_PHONE)
        bind.findViewById<EditText>(R.id.union_cvn_number).setText("123")
        tap(bind.findViewById(R.id.union_data_layout))
        tap(dialog()!!.findViewById(R.id.btn_done))

        val success = payWithTheCodeSent(bind, R.id.union_pay_btn)
        assertEquals(pay.intent.getStringExtra("order_code"), success.intent.getStringExtra("order_code"))
    }

    @Test
    fun thePaySuccessPageOpensTheOrdersDetail() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        PayHelper.setPaid(true)
        StubServer.setThirdPartyPaid(true)
        val pay = submit(bookingForm())
        val amount = text(pay, R.id.order_price_text)
        val success = payBy<AliPayActivity>(pay, "支付宝").after<PaySuccessActivity>()
        tapText(success.window.decorView, "查看订单详情")

        val detail = success.next<OrderDetailActivity>()
        waitFor { texts(detail.window.decorView).contains("已支付") }
        assertTrue(texts(detail.window.decorView).containsAll(listOf("快捷酒店(上海静安寺店)", "标准大床房", amount)))
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The screen this one starts once a server answer (and any message before it) has come. */
    private inline fun <reified T : Activity> Activity.after(): T {
        waitFor { shadowOf(this).peekNextStartedActivity() != null }
        return next()
    }

    /** Signed in, the hotel tab's first hotel, its first room's member price booked: the booking form. */
    private fun bookingForm(): OrderSubmitActivity {
        val main = signIn(startApp())
        main.findViewById<View>(R.id.main_tab_hotel).performClick()
        tapText(main.window.decorView, "快捷酒店(上海静安寺店)")
        val rooms = main.next<HotelRoomActivity>().findViewById<View>(R.id.room_rv)
        waitFor { withText(rooms, "标准大床房") != null }
        tap(findAll(rooms, R.id.right_layout)[0])
        tapText(rooms, "预订")
        return (rooms.context as Activity).after()
    }

    /** The form submitted: the pay screen for its order, loaded. */
    private fun submit(form: OrderSubmitActivity): OrderPayActivity {
        tap(form.findViewById(R.id.commit_order_btn))
        val pay = form.after<OrderPayActivity>()
        waitFor { pay.findViewById<View>(R.id.layout_price).isShown }
        return pay
    }

    /** On a UnionPay screen: a code asked for, typed in as sent, and the payment made as the provider reports it paid. */
    private fun payWithTheCodeSent(screen: Activity, payButton: Int): PaySuccessActivity {
        tap(screen.findViewById(R.id.union_valid_btn))
        waitFor { toastText() == "验证码已发送" }
        screen.findViewById<EditText>(R.id.union_valid_code_input).setText(StubServer.lastSmsCode(MEMBER_PHONE))
        StubServer.setThirdPartyPaid(true)
        tap(screen.findViewById(payButton))
        return screen.after()
    }

    /** The pay screen's method chosen and 立即支付 tapped: that method's screen. */
    private inline fun <reified T : Activity> payBy(pay: OrderPayActivity, method: String): T {
        tapText(pay.findViewById(R.id.pay_rv), method)
        tap(pay.findViewById(R.id.commit_order_btn))
        return pay.after()
    }
}
