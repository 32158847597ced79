package com.lorrelix.homeinn.jobs

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.StubServerRule
import com.lorrelix.homeinn.activity.AliPayActivity
import com.lorrelix.homeinn.activity.OrderPayActivity
import com.lorrelix.homeinn.activity.OrderSubmitActivity
import com.lorrelix.homeinn.activity.WalletPwdSettingActivity
import com.lorrelix.homeinn.bookRoom
import com.lorrelix.homeinn.dialog
import com.lorrelix.homeinn.dialog.WalletPwdDialog
import com.lorrelix.homeinn.findAll
import com.lorrelix.homeinn.next
import com.lorrelix.homeinn.signIn
import com.lorrelix.homeinn.startApp
import com.lorrelix.homeinn.tap
import com.lorrelix.homeinn.tapText
import com.lorrelix.homeinn.toastText
import com.lorrelix.homeinn.waitFor
import com.lorrelix.homeinn.withText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Booking a stay: the order form, its extras and paying for the order. */
@RunWith(RobolectricTestRunner::class)
class BookingTest {

    @get:Rule
    val server = StubServerRule()

    @Test
    fun withTheWalletSwitchedOnItsPartIsPaidWithThePasswordAndAlipayAsksForTheRest() {
        val form = bookRoom(signIn(startApp()), "商旅酒店(上海陆家嘴店)", "行政套房")
        val pay = submit(form)
        val total = pay.findViewById<TextView>(R.id.order_price_text).text.toString().toInt()
        waitFor { findAll(pay.window.decorView, R.id.extra_wallet_checker).any { it.isShown } }
        tap(findAll(pay.window.decorView, R.id.extra_wallet_checker).single { it.isShown })
        tap(pay.findViewById(R.id.commit_order_btn))
        // The member has no wallet password yet: the pay screen offers to set one.
        waitFor { dialog()?.let { withText(it.window!!.decorView, "去设置") } != null }
        tapText(dialog()!!.window!!.decorView, "去设置")
        val setting = pay.next<WalletPwdSettingActivity>()
        setting.findViewById<EditText>(R.id.new_pwd_input).setText("135790")
        tap(setting.findViewById(R.id.commit_btn))
        waitFor { setting.isFinishing }

        tap(pay.findViewById(R.id.commit_order_btn))
        waitFor { dialog() is WalletPwdDialog }
        listOf(R.id.pwd_1, R.id.pwd_3, R.id.pwd_5, R.id.pwd_7, R.id.pwd_9, R.id.pwd_0).forEach { tap(dialog()!!.findViewById(it)) }
        waitFor { toastText() == "钱包支付成功" }
        // The balance of 500 went on the order; Alipay is asked for what is left.
        waitFor { shadowOf(pay).peekNextStartedActivity() != null }
        assertEquals(AliPayActivity::class.java.name, shadowOf(pay).nextStartedActivity.component!!.className)
        assertEquals("${total - 500}", pay.findViewById<TextView>(R.id.order_price_text).text.toString())
    }

    /** The order form's 提交订单 → the pay screen, once it shows the order's amount due. */
    private fun submit(form: OrderSubmitActivity): OrderPayActivity {
        tap(form.findViewById(R.id.commit_order_btn))
        waitFor { shadowOf(form).peekNextStartedActivity() != null }
        val pay = form.next<OrderPayActivity>()
        waitFor { pay.findViewById<View>(R.id.layout_price).isShown }
        return pay
    }
}
