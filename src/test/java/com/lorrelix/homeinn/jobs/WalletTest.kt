/*
 * Drives a signed-in member's wallet, wallet password, top-ups, bank cards and gift cards against
 * the stub server. Every test enters through wallet, which opens the wallet from the property tab
 * and completes the password setup the wallet starts first; giftCards and the buying and redeeming
 * helpers build on it. Payments succeed in these tests after three steps before the pay tap: a
 * package with Alipay's name is installed, PayHelper is marked paid and StubServer is told the
 * third party paid. SMS codes are read back from StubServer.lastSmsCode for the member's phone.
 */
package com.lorrelix.homeinn.jobs

import android.app.Activity
import android.content.pm.PackageInfo
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.alipay.PayHelper
import com.lorrelix.homeinn.MEMBER_PHONE
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.StubServerRule
import com.lorrelix.homeinn.activity.GiftCardActivity
import com.lorrelix.homeinn.activity.GiftCardDetailActivity
import com.lorrelix.homeinn.activity.GiftCardListActivity
import com.lorrelix.homeinn.activity.GiftCardOrderDetailActivity
import com.lorrelix.homeinn.activity.GiftCardOrderListActivity
import com.lorrelix.homeinn.activity.GiftCardReceiveActivity
import com.lorrelix.homeinn.activity.GiftCardSuccessActivity
import com.lorrelix.homeinn.activity.GiftOrderPayActivity
import com.lorrelix.homeinn.activity.GiftOrderSubmitActivity
import com.lorrelix.homeinn.activity.GiftRecordActivity
import com.lorrelix.homeinn.activity.GiftVerifyActivity
import com.lorrelix.homeinn.activity.UnionVerifyActivity
import com.lorrelix.homeinn.activity.UserUnionActivity
import com.lorrelix.homeinn.activity.UserWalletActivity
import com.lorrelix.homeinn.activity.UserWalletDetailActivity
import com.lorrelix.homeinn.activity.WalletAddActivity
import com.lorrelix.homeinn.activity.WalletPwdForgetActivity
import com.lorrelix.homeinn.activity.WalletPwdSettingActivity
import com.lorrelix.homeinn.activity.WalletSuccessActivity
import com.lorrelix.homeinn.bindNewCard
import com.lorrelix.homeinn.dialog
import com.lorrelix.homeinn.findAll
import com.lorrelix.homeinn.next
import com.lorrelix.homeinn.returnTo
import com.lorrelix.homeinn.signIn
import com.lorrelix.homeinn.startApp
import com.lorrelix.homeinn.stubserver.StubServer
import com.lorrelix.homeinn.tap
import com.lorrelix.homeinn.tapText
import com.lorrelix.homeinn.text
import com.lorrelix.homeinn.toFront
import com.lorrelix.homeinn.toastText
import com.lorrelix.homeinn.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The wallet and gift cards, reached from the property tab. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {

    @get:Rule
    val server = StubServerRule()

    @After
    fun unpaid() {
        // Only PayHelper's flag is reset here, so the paid state that one test sets does not carry
        // into the next.
        PayHelper.setPaid(false)
    }

    /**
     * Collects the texts of every view with this id in the window; each such view must be a
     * TextView, or the cast throws.
     */
    private fun rows(activity: Activity, id: Int) = findAll(activity.window.decorView, id).map { (it as TextView).text.toString() }

    /** The row of this list that holds this view. */
    private fun View.rowIn(list: View): View = if (parent === list) this else (parent as View).rowIn(list)

    /** The wallet from the property tab; the seeded member has no wallet password, so the screen it opens sets one. */
    private fun wallet(): UserWalletActivity {
        val main = signIn(startApp())
        main.findViewById<View>(R.id.main_tab_property).performClick()
        waitFor { main.findViewById<View>(R.id.layout_wallet)?.isShown == true }
        tap(main.findViewById(R.id.layout_wallet))
        val wallet = main.next<UserWalletActivity>()
        // The wallet starts the password setup as it opens, so both screens are taken in turn.
        val password = wallet.next<WalletPwdSettingActivity>()
        password.findViewById<EditText>(R.id.new_pwd_input).setText("123456")
        tap(password.findViewById(R.id.commit_btn))
        // The setup must finish before returnTo can hand control back to the wallet.
        waitFor { password.isFinishing }
        password.returnTo(wallet)
        return wallet
    }

    private fun giftCards(): GiftCardActivity {
        val wallet = wallet()
        tap(wallet.findViewById(R.id.gift_layout))
        // next takes its type, GiftCardActivity, from the return type.
        return wallet.next()
    }

    /** Buys two 100 e-cards and pays them (paid by the test's own calls); the success screen. */
    private fun buyGiftCards(gifts: GiftCardActivity): GiftCardSuccessActivity {
        tap(gifts.findViewById(R.id.buy_gift_card_btn))
        val form = gifts.next<GiftOrderSubmitActivity>()
        form.findViewById<EditText>(R.id.buy_self).setText("100")
        tap(form.findViewById(R.id.num_add_btn))
        // One tap on the plus makes two cards, so the price is 100 × 2 = 200.
        assertEquals("200", form.text(R.id.order_price_text))
        tap(form.findViewById(R.id.commit_order_btn))
        val pay = form.next<GiftOrderPayActivity>()
        waitFor { pay.findViewById<View>(R.id.commit_order_btn).isShown }
        assertEquals(listOf("100元", "2张", "200元"), listOf(R.id.order_value_text, R.id.order_amount_text, R.id.price_text).map { pay.text(it) })
        // A package installed under Alipay's app name lets the app find Alipay present.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        PayHelper.setPaid(true)
        StubServer.setThirdPartyPaid(true)
        // Both paid flags are set before the commit, as in the top-up test, where clearing them
        // leads to 支付已取消.
        tap(pay.findViewById(R.id.commit_order_btn))
        return pay.next()
    }

    /** Redeems a card by its number and password, and waits for the answer. */
    private fun redeem(gifts: GiftCardActivity, number: String, password: String): GiftCardReceiveActivity {
        tap(gifts.findViewById(R.id.layout_gift_receive))
        val receive = gifts.next<GiftCardReceiveActivity>()
        receive.findViewById<EditText>(R.id.card_num).setText(number)
        receive.findViewById<EditText>(R.id.card_pwd).setText(password)
        tap(receive.findViewById(R.id.receive_btn))
        // Returns at once, and callers wait for the answer dialog themselves.
        return receive
    }

    @Test
    fun theWalletShowsTheMembersBalanceSplitIntoStoredValueAndRedPackets() {
        val wallet = wallet()
        assertTrue(wallet.findViewById<View>(R.id.wallet_header).isShown)
        // The total of 500 is the 498 of stored value plus the 2 of red packets.
        assertEquals(listOf("¥500", "¥498", "¥2"),
                listOf(R.id.content_num_text, R.id.wallet_content_value, R.id.wallet_promo_value).map { wallet.text(it) })
    }

    @Test
    fun aTopUpReachesTheBalanceOnlyWhenAlipayPays() {
        val wallet = wallet()
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        tap(wallet.findViewById(R.id.add_wallet_btn))
        val add = wallet.next<WalletAddActivity>()
        add.findViewById<EditText>(R.id.balance_price_input).setText("300")

        PayHelper.setPaid(true)
        StubServer.setThirdPartyPaid(true)
        tap(add.findViewById(R.id.balance_add_btn))
        val success = add.next<WalletSuccessActivity>()
        assertEquals("您已成功充值300元", success.text(R.id.wallet_success_des))
        tap(success.findViewById(R.id.btn_done))
        val log = success.next<UserWalletDetailActivity>()
        waitFor { rows(log, R.id.content_title).isNotEmpty() }
        // The new +300 heads the ledger, above the two earlier entries.
        assertEquals(listOf("+300", "+200", "+500"), rows(log, R.id.content_title))
        val list = log.findViewById<View>(R.id.content_list)
        // The first row must span the list's full width.
        assertEquals(list.width, findAll(list, R.id.content_title)[0].rowIn(list).width)
        log.onBackPressed()
        // Back from the ledger is the wallet, where 500 + 300 = 800.
        assertEquals("¥800", log.next<UserWalletActivity>().text(R.id.content_num_text))

        PayHelper.setPaid(false)
        StubServer.setThirdPartyPaid(false)
        // The same add screen is tapped again, now unpaid: a 支付已取消 toast and a dialog show, and no
        // success screen is started.
        tap(add.findViewById(R.id.balance_add_btn))
        waitFor { toastText() == "支付已取消" && dialog() != null }
        assertNull(shadowOf(add).nextStartedActivity)
    }

    @Test
    fun aForgottenWalletPasswordIsResetWithTheIdNumberAndAnSmsCode() {
        val wallet = wallet()
        tap(wallet.findViewById(R.id.change_wallet_pwd_layout))
        val change = wallet.next<WalletPwdSettingActivity>()
        tap(change.findViewById(R.id.find_pwd_btn))
        val forget = change.next<WalletPwdForgetActivity>()
        forget.findViewById<EditText>(R.id.ctf_input).setText("110101199003074514")
        forget.findViewById<EditText>(R.id.phone_input).setText(MEMBER_PHONE)
        tap(forget.findViewById(R.id.get_valid_btn))
        waitFor { toastText() == "验证码已发送" }
        // The code typed in is the one the stub server sent to the member's phone.
        forget.findViewById<EditText>(R.id.code_input).setText(StubServer.lastSmsCode(MEMBER_PHONE))
        tap(forget.findViewById(R.id.next_btn))

        val reset = forget.next<WalletPwdSettingActivity>()
        // Reached through the forgotten-password path, the setup hides the old-password field.
        assertEquals(View.GONE, reset.findViewById<View>(R.id.old_pwd_layout).visibility)
        reset.findViewById<EditText>(R.id.new_pwd_input).setText("654321")
        tap(reset.findViewById(R.id.commit_btn))
        waitFor { toastText() == "钱包密码已重置" }
        waitFor { reset.isFinishing }
        // Each screen finishes after the next one returns to it, in the order reset → forget →
        // change, and change ends with RESULT_OK.
        reset.returnTo(forget)
        assertTrue(forget.isFinishing)
        forget.returnTo(change)
        assertTrue(change.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(change).resultCode)
    }

    @Test
    fun boughtGiftCardsArePaidWithAlipayAndShowTheirAmount() {
        val success = buyGiftCards(giftCards())
        assertEquals("支付金额：200元", success.text(R.id.pay_price))
    }

    @Test
    fun aGiftCardPriceClearedAgainCannotBeOrdered() {
        val gifts = giftCards()
        tap(gifts.findViewById(R.id.buy_gift_card_btn))
        val form = gifts.next<GiftOrderSubmitActivity>()
        form.findViewById<EditText>(R.id.buy_self).setText("100")
        form.findViewById<EditText>(R.id.buy_self).setText("")
        assertFalse(form.findViewById<View>(R.id.commit_order_btn).isEnabled)
        // Clearing the value after typing 100 must disable ordering and bring the price back to 0.
        assertEquals("0", form.text(R.id.order_price_text))
    }

    @Test
    fun aPaidGiftCardOrderShowsItsCardsAfterAnSmsCheck() {
        val success = buyGiftCards(giftCards())
        success.onBackPressed()
        val gifts = success.next<GiftCardActivity>()
        tap(gifts.findViewById(R.id.gift_card_order))
        val orders = gifts.next<GiftCardOrderListActivity>()
        waitFor { rows(orders, R.id.item_order_type).isNotEmpty() }
        // The two cards bought above form one order, 电子卡2张.
        assertEquals(listOf("电子卡2张"), rows(orders, R.id.item_order_type))
        tap(findAll(orders.window.decorView, R.id.layout_gift)[0])
        val detail = orders.next<GiftCardOrderDetailActivity>()
        waitFor { detail.findViewById<View>(R.id.look_pwd_btn).isShown }
        assertEquals("待领取", detail.text(R.id.order_status_text))
        tap(detail.findViewById(R.id.look_pwd_btn))

        val verify = detail.next<GiftVerifyActivity>()
        // The code is sent as the verify screen opens, so it is waited for before typing.
        waitFor { StubServer.lastSmsCode(MEMBER_PHONE) != null }
        verify.findViewById<EditText>(R.id.edit_code).setText(StubServer.lastSmsCode(MEMBER_PHONE))
        tap(verify.findViewById(R.id.yes_btn))
        val cards = verify.next<GiftCardListActivity>()
        waitFor { rows(cards, R.id.card_value).size == 2 }
        // Two 100 cards, both still 待领取.
        assertEquals(listOf("100元", "100元"), rows(cards, R.id.card_value))
        assertEquals(listOf("待领取", "待领取"), rows(cards, R.id.card_status))
    }

    /**
     * Number and password travel RSA-encrypted, which the stand-in cannot read: it redeems the oldest card still open
     * (the seeded 8800100000000001), so a wrong number cannot be refused here.
     */
    @Test
    fun aCardRedeemedByItsNumberOpensItsDetail() {
        val receive = redeem(giftCards(), "8800100000000001", "123456")
        // The ?. keeps the wait polling while no dialog is up.
        waitFor { dialog()?.findViewById<TextView>(R.id.alert_content)?.text == "100充值成功" }
        // first_btn opens the redeemed card's detail.
        tap(dialog()!!.findViewById(R.id.first_btn))
        val card = receive.next<GiftCardDetailActivity>()
        assertEquals(listOf("8800100000000001", "电子卡", "100元"), listOf(R.id.card_no, R.id.card_type, R.id.card_value).map { card.text(it) })
    }

    @Test
    fun theUseRecordListsARedeemedCardAndOpensItsDetail() {
        val gifts = giftCards()
        val receive = redeem(gifts, "8800100000000001", "123456")
        waitFor { dialog()?.findViewById<View>(R.id.second_btn) != null }
        // second_btn closes the answer without opening the detail. Back then closes the redeem
        // screen, so the gift screen's menu can be used.
        tap(dialog()!!.findViewById(R.id.second_btn))
        receive.onBackPressed()
        // The use record is opened from the gift screen's gift_his menu item.
        shadowOf(gifts).clickMenuItem(R.id.gift_his)
        val record = gifts.next<GiftRecordActivity>()
        waitFor { rows(record, R.id.card_no).isNotEmpty() }
        tapText(record.window.decorView, "8800100000000001")
        val card = record.next<GiftCardDetailActivity>()
        assertEquals(listOf("8800100000000001", "电子卡", "100元"), listOf(R.id.card_no, R.id.card_type, R.id.card_value).map { card.text(it) })
    }

    @Test
    fun aBankCardIsBoundWithAnSmsCodeAndTheChosenCardUnbound() {
        val wallet = wallet()
        tap(wallet.findViewById(R.id.bank_card_layout))
        val cards = wallet.next<UserUnionActivity>()
        // The member starts with one bound card, shown masked.
        waitFor { rows(cards, R.id.union_card_num) == listOf("6222 **** **** 1234") }
        tap(cards.findViewById(R.id.union_add_btn))
        val verify = cards.next<UnionVerifyActivity>()
        // bindNewCard is given the card number both plain and spaced in groups of four.
        val bind = verify.bindNewCard("6222020000001111", "6222 0200 0000 1111")
        tap(bind.findViewById(R.id.union_valid_btn))
        waitFor { toastText() == "验证码已发送" }
        bind.findViewById<EditText>(R.id.union_cvn_number).setText("123")
        bind.findViewById<EditText>(R.id.union_valid_code_input).setText(StubServer.lastSmsCode(MEMBER_PHONE))
        tap(bind.findViewById(R.id.union_pay_btn))
        waitFor { bind.isFinishing }
        bind.returnTo(verify)
        // verify must have finished once bind has returned to it.
        assertTrue(verify.isFinishing)
        cards.toFront()
        // The number travels encrypted: the stand-in lists the new card under a number of its own.
        waitFor { rows(cards, R.id.union_card_num) == listOf("6222 **** **** 1234", "6222 **** **** 3222") }

        // A swipe to the left on the new card shows its delete button. The card travels encrypted
        // too, so the stand-in unbinds the card bound last: the new one.
        val list = cards.findViewById<RecyclerView>(R.id.union_list)
        val row = findAll(list, R.id.union_card_num)[1].rowIn(list)
        // y is the row's middle in list coordinates; for example, a top of 120 and a height of 80
        // give 160.
        val y = row.top + row.height / 2f
        // A 300 px swipe to the left at the row's middle: down at x 300, a short move to 250, on
        // to 0, and up at 0, all with time 0.
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_MOVE to 0f, MotionEvent.ACTION_UP to 0f)
                .forEach { (action, x) -> list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }
        // The row's second child is tapped as its delete button.
        tap((row as ViewGroup).getChildAt(1))
        waitFor { toastText() == "解绑成功" }
        // Once unbound, only the original card is listed.
        waitFor { rows(cards, R.id.union_card_num) == listOf("6222 **** **** 1234") }
    }
}
