/*
 * Stand-in for the app's server (see StubServer): UnionAPIService and the card list, the
 * UnionPay bank cards. Every union_pay_pkg arrives RSA-encrypted with a key whose private half is
 * not to be had, so its contents (card number, order, verification code) stay unread: a bind or a
 * payment needs a code this server sent just before (a payment after an open_card code also binds
 * the new card), a payment is for the member's latest order still to pay, and unbinding removes the
 * card bound last. UnionPay is a payment provider: its payments stay unpaid until a test calls
 * StubServer.setThirdPartyPaid(true).
 */
package com.lorrelix.homeinn.stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject

class UnionApi(private val s: Store) {
    private fun member(r: Req): JsonObject {
        val m = s.member(r)
        r.need("union_pay_pkg")
        return m
    }

    fun cards(r: Req): JsonElement = ok(s.member(r).a("bank_cards"))

    /** The discount UnionPay gives on a payment. */
    fun promo(r: Req): JsonElement {
        member(r)
        return ok(obj("amount" to s.data.i("union_promo")))
    }

    fun verifyCard(r: Req): JsonElement {
        member(r)
        return ok(true)
    }

    fun sendCode(r: Req): JsonElement {
        val m = member(r)
        s.sendCode("union", m.s("phone"))
        return ok(m.s("phone").replaceRange(3, 7, "****"), "验证码已发送")
    }

    /** The code for paying with a card not bound yet: the payment binds it. */
    fun openCard(r: Req): JsonElement {
        val m = member(r)
        s.sendCode("union_open", m.s("phone"))
        return ok(null, "验证码已发送")
    }

    private fun addCard(m: JsonObject) {
        val n = m.a("bank_cards").size() + 1
        m.a("bank_cards").add(obj("BankName" to "银联卡", "BankNo" to "6222 **** **** ${(1000 + n * 1111) % 10000}",
                "phone" to m.s("phone").replaceRange(3, 7, "****"), "color" to "#2E86C1", "icon" to "${s.base}img/bank.png"))
    }

    fun bind(r: Req): JsonElement {
        val m = member(r)
        s.takeCode("union", m.s("phone"))
        addCard(m)
        return ok("绑定成功", "绑定成功")
    }

    fun unbind(r: Req): JsonElement {
        val m = member(r)
        val cards = m.a("bank_cards")
        if (cards.size() == 0) fail(5001, "未绑定银行卡")
        cards.remove(cards.size() - 1)
        return ok("解绑成功", "解绑成功")
    }

    fun pay(r: Req): JsonElement {
        val m = member(r)
        if (runCatching { s.takeCode("union_open", m.s("phone")) }.isSuccess) addCard(m) else s.takeCode("union", m.s("phone"))
        val o = s.orders.filter { it.s("_member") == m.s("code") && !it.b("_deleted") && s.pending(it) > 0 }.maxByOrNull { it.s("created_time") }
                ?: fail(1022, "没有待支付的订单")
        val price = s.pending(o)
        s.thirdParty { if (s.pending(o) >= price) s.pay(o, m, price, "third", "银联支付") }
        return ok(price.toString(), "支付已提交")
    }
}
