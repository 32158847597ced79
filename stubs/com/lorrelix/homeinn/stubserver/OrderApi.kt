/*
 * Stand-in for the app's server (see StubServer): OrderAPIService, hotel orders and their
 * payment, scenic tickets, shop orders, and the gift cards (whose calls UserAPIService also
 * holds).
 */
package com.lorrelix.homeinn.stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.UUID

class OrderApi(private val s: Store) {

    fun detail(r: Req): JsonElement = ok(s.orderView(s.order(s.member(r), r.vars[0])))

    /** The member's orders, newest first, ten a page: "useful" ones still to stay, or "all". */
    fun list(r: Req): JsonElement {
        val m = s.member(r)
        val mine = s.orders.filter { it.s("_member") == m.s("code") && !it.b("_deleted") }
                .filter { r["kind"] != "useful" || it.s("order_status") in Store.HOLDING }
                .sortedByDescending { it.s("created_time") }
        return ok(obj("rec_act" to s.data.o("order_rec_act"), "orders" to mine.page(r.page).map { s.orderView(it) }))
    }

    private fun memberOrder(r: Req, codeKey: String): Pair<JsonObject, JsonObject> {
        r.need(codeKey)
        val m = s.member(r)
        val o = s.order(m, r[codeKey])
        if (r["hotel_code"].isNotEmpty() && r["hotel_code"] != o.s("hotel_code")) fail(3001, "订单不存在")
        return m to o
    }

    /** Cancels an order not yet stayed: what was paid by wallet, points and coupons goes back. */
    fun cancel(r: Req): JsonElement {
        val (m, o) = memberOrder(r, "order_code")
        if (o.s("order_status") !in Store.ACTIVE) fail(3002, "订单当前状态不能取消")
        val wallet = o.o("_paid").i("wallet")
        if (wallet > 0) {
            m["balance"] = m.i("balance") + wallet
            s.addBill(m, "订单退款", wallet, "add")
        }
        if (o.i("score") > 0) s.addPoints(m, "A", "订单取消退还积分", o.i("score"))
        m.objs("coupons").filter { it.s("_order") == o.s("order_code") }.forEach {
            it.remove("use_date")
            it.remove("_order")
        }
        o["order_status"] = "C"
        o["room_codes"] = emptyList<String>()
        s.addMessage(m, "订单已取消", "订单${o.s("order_code")}已取消", "order", o.s("order_code"))
        return ok(null, "取消成功")
    }

    /** Hides a finished (cancelled or stayed) order from the member's lists. */
    fun delete(r: Req): JsonElement {
        val (m, o) = memberOrder(r, "order_no")
        if (o.s("order_status") !in setOf("C", "O")) fail(3003, "订单未完成，不能删除")
        o["_deleted"] = true
        m.a("schedules").removeAll { it.asJsonObject.s("_order") == o.s("order_code") }
        return ok(null, "删除成功")
    }

    /**
     * Books a stay (JSON body, or the same keys as a form). The total follows the booking screen:
     * nights at the member's (or, with speed_up, the standard) price per room, less the day
     * coupons, the hotel's offer and the points option, plus scenic tickets. With validate_code it
     * is a points exchange paid in full by points.
     */
    fun create(r: Req): JsonElement {
        val m = s.member(r)
        r.need("hotel_code", "room_type")
        val h = s.hotel(r["hotel_code"])
        val room = s.room(h, r["room_type"])
        val (start, end) = s.stay(r, strict = true)
        val amount = r.int("amount", 1)
        if (amount < 1) fail(3010, "房间数不正确")
        if (r["contact_name"].isEmpty() || r["contact_phone"].isEmpty()) fail(3011, "请填写入住人姓名和手机号")
        if (s.available(h, room, start, end) < amount) fail(2003, "房量不足")
        val sale = if (r["sale_code"].isEmpty()) null
        else s.data.objs("sales").firstOrNull { it.s("code") == r["sale_code"] } ?: fail(2005, "价格计划不存在")
        val nights = s.nights(start, end)
        val level = m.i("account_level")
        val speed = r["speed_up"] == "1"
        val byScore = r["validate_code"].isNotEmpty()
        val charges = ArrayList<JsonObject>()
        val coupons = ArrayList<JsonObject>()
        val tickets = ArrayList<JsonObject>()
        var points = 0
        var pointsYuan = 0
        var total = 0
        var reduced = 0
        if (byScore) {
            if (!h.b("can_exchange")) fail(2006, "该酒店不支持积分兑换")
            points = room.i("score") * nights.size * amount
            if (m.i("points") < points) fail(3012, "积分不足")
            s.checkCode("score", m.s("phone"), r["validate_code"])
            charges.add(obj("title" to "积分兑换", "fee" to "${points}积分"))
        } else {
            val prices = nights.map { if (speed) s.nightPrice(room, it, 0) else s.nightPrice(room, it, level) - (sale?.i("reduce") ?: 0) }
            var rooms = prices.sum() * amount
            charges.add(obj("title" to "房费", "fee" to "¥$rooms"))
            if (r["daily_coupons"].isNotEmpty() && amount == 1 && !speed) {
                r["daily_coupons"].split(";").forEach { pair ->
                    val day = s.date(pair.substringBefore(","))
                    val c = m.objs("coupons").firstOrNull { it.s("ticket_no") == pair.substringAfter(",") }
                    if (day == null || c == null || day !in nights || !s.couponUsable(c, day) || c in coupons) fail(3013, "优惠券不可用")
                    val cut = minOf(c.i("price"), prices[nights.indexOf(day)])
                    rooms -= cut
                    reduced += cut
                    coupons.add(c)
                }
                charges.add(obj("title" to "优惠券", "fee" to "-¥$reduced"))
            }
            if (r["special_offer_code"].isNotEmpty()) {
                val a = h.o("activity")
                if (a.s("code") != r["special_offer_code"] || (!a.b("can_coupon") && coupons.isNotEmpty())) fail(3014, "优惠活动不可用")
                val cut = a.i("amount") * when (a.s("reduce_type")) { "1" -> nights.size; "2" -> nights.size * amount; else -> 1 }
                rooms -= cut
                charges.add(obj("title" to a.s("name"), "fee" to "-¥$cut"))
            }
            if (r["pay_score"].isNotEmpty()) {
                val rule = s.data.o("score_rule")
                val option = rule.objs("options").firstOrNull { it.s("score") == r["pay_score"] } ?: fail(3015, "积分抵扣不可用")
                if (m.i("points") < option.i("score")) fail(3012, "积分不足")
                if (option.i("price") > rooms * rule.d("rate_limit")) fail(3015, "积分抵扣超出上限")
                points = option.i("score")
                pointsYuan = option.i("price")
                rooms -= option.i("price")
                charges.add(obj("title" to "积分抵扣", "fee" to "-¥${option.i("price")}"))
            }
            total = maxOf(0, rooms) + scenicTickets(r.body, tickets)
        }
        val code = s.nextId("H")
        val status = when {
            byScore || total == 0 -> "P"
            r.body?.has("guarantee") == true -> "D"
            r["must_pay"] == "1" || sale?.b("must_pay") == true -> "W"
            else -> "R"
        }
        coupons.forEach {
            it["use_date"] = s.today.toString()
            it["_order"] = code
        }
        if (points > 0) s.addPoints(m, "A", if (byScore) "积分兑换房晚" else "积分抵扣房费", -points)
        val activity = h.get("activity")?.takeIf { r["special_offer_code"].isNotEmpty() }?.asJsonObject
        s.data.a("orders").add(obj("order_code" to code, "_member" to m.s("code"), "hotel_code" to h.s("code"), "_room_type" to room.s("room_type"),
                "amount" to amount, "start_date" to start.toString(), "end_date" to end.toString(), "order_status" to status,
                "contact_name" to r["contact_name"], "contact_phone" to r["contact_phone"], "total_price" to total,
                "origin_price" to nights.sumOf { s.nightPrice(room, it, 0) } * amount, "coupon_price" to reduced, "score" to points, "_score_price" to pointsYuan,
                "flag" to (if (byScore) 4 else 0), "pay_method" to (if (byScore) "积分兑换" else ""), "invoice_title" to r["invoice_title"],
                "book_promotion" to activity?.let { obj("name" to it.s("name"), "desc" to it.s("name"), "value" to it.i("amount"), "code" to it.s("code")) },
                "is_promotion" to (activity != null), "created_time" to s.now(), "pay_time" to (if (status == "P") s.now() else ""),
                "charges_details" to charges, "lmm_order_info" to tickets, "yx_products" to emptyList<Any>(), "yx_total_price" to 0,
                "room_codes" to emptyList<String>(), "hint" to "请于入住当日18:00前到店", "_paid" to JsonObject()))
        s.addMessage(m, "预订成功", "${h.s("name")} ${start}入住", "self_service", code)
        return ok(obj("order_code" to code), "预订成功")
    }

    /** The scenic tickets booked with a stay (lmm_order), as Order2.ProductGroup rows; returns their price. */
    private fun scenicTickets(body: JsonObject?, into: MutableList<JsonObject>): Int {
        var total = 0
        body?.get("lmm_order")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }?.forEach { row ->
            val product = product(row.s("product_id"))
            val entries = row.objs("goods").map { g ->
                val ticket = ticket(product, g.s("goods_id"))
                val day = s.date(g.s("visit_date")) ?: fail(3016, "游玩日期不正确")
                val count = maxOf(1, g.i("amount"))
                if (day.isBefore(s.today) || stock(ticket, day.toString()) < count) fail(3017, "${ticket.s("name")}库存不足")
                total += ticket.i("price") * count
                obj("date" to day.toString(), "price" to ticket.s("price"), "quantity" to count.toString(), "goodsName" to ticket.s("name"),
                        "product_id" to product.s("product_id"), "goods_id" to ticket.s("goods_id"), "user_name" to row.s("name"), "phone" to row.s("phone"))
            }
            into.add(obj("product_name" to product.s("product_name"), "data" to entries))
        }
        return total
    }

    /** Adds the hotel's products (breakfast and such) to an order still to pay. */
    fun addProducts(r: Req): JsonElement {
        val (_, o) = memberOrder(r, "order_code")
        if (o.s("order_status") !in Store.PAYABLE) fail(3004, "订单当前状态不能加购")
        val ids = r["product_ids"].split(",")
        val nums = r["product_nums"].split(",").map { it.trim().toIntOrNull() ?: 0 }
        if (ids.size != nums.size || nums.any { it <= 0 }) fail(3018, "商品数量不正确")
        val products = s.hotel(o.s("hotel_code")).objs("yx_products")
        ids.zip(nums).forEach { (id, n) ->
            val p = products.firstOrNull { it.s("id") == id.trim() } ?: fail(3019, "商品不存在")
            if (n > p.i("amount")) fail(3018, "${p.s("name")}库存不足")
            o.a("yx_products").add(obj("name" to p.s("name"), "price" to p.i("price"), "amount" to n))
            o["yx_total_price"] = o.i("yx_total_price") + p.i("price") * n
            o["total_price"] = o.i("total_price") + p.i("price") * n
            o.a("charges_details").add(obj("title" to p.s("name"), "fee" to "¥${p.i("price") * n}"))
        }
        return ok(obj("order_code" to o.s("order_code")))
    }

    /** An order that still has [price] (or anything, when price is 0) to pay. */
    private fun payable(o: JsonObject, price: Int): Int {
        val pending = s.pending(o)
        if (pending <= 0) fail(1022, "订单状态已变更，请刷新")
        if (price < 0 || price > pending) fail(1022, "支付金额与订单不符，请刷新")
        return if (price == 0) pending else price
    }

    /** Pays by the provider once it reports paid (see Store.thirdParty). */
    private fun providerPay(m: JsonObject, o: JsonObject, price: Int, method: String) = s.thirdParty {
        if (s.pending(o) >= price) s.pay(o, m, price, "third", method)
    }

    fun walletPay(r: Req): JsonElement {
        val (m, o) = memberOrder(r, "order_code")
        if (r["trans_pass"].isEmpty()) fail(1020, "请输入钱包密码")
        if (!m.b("_wallet_password")) fail(1023, "请先设置钱包密码")
        val price = payable(o, r.int("price"))
        if (m.i("balance") < price) fail(1021, "钱包余额不足")
        m["balance"] = m.i("balance") - price
        s.addBill(m, "房费支付", price, "sub")
        s.pay(o, m, price, "wallet", "钱包支付")
        return ok(null, "支付成功")
    }

    private fun sign() = UUID.randomUUID().toString().replace("-", "")

    fun wechatSign(r: Req): JsonElement {
        val (m, o) = memberOrder(r, "order_code")
        val price = payable(o, r.int("price"))
        providerPay(m, o, price, "微信支付")
        // prepay_id, nonce_str and sign are random hex from sign(). With WeChat Pay, prepay_id is
        // issued by WeChat and sign is a signature over the other fields. Here nothing is
        // registered with WeChat, and payment is credited only through providerPay.
        return ok(obj("price" to price, "prepay_id" to "wx" + sign().take(24), "nonce_str" to sign().take(16),
                "time_stamp" to (System.currentTimeMillis() / 1000).toString(), "package" to "Sign=WXPay", "sign" to sign()))
    }

    fun alipaySign(r: Req): JsonElement {
        val (m, o) = memberOrder(r, "order_code")
        val price = payable(o, r.int("price"))
        providerPay(m, o, price, "支付宝")
        val sign = sign()
        // The order string holds only out_trade_no, total_fee and a random sign. An Alipay app
        // payment string is signed over its parameters with the merchant's key. Here the payment
        // is credited by providerPay, not by a notification from Alipay.
        return ok(obj("price" to price, "sign" to sign), "out_trade_no=${o.s("order_code")}&total_fee=$price&sign=$sign")
    }

    /** Credit stay: the result is the provider's authorisation page. */
    fun aliCredit(r: Req): JsonElement {
        val (m, o) = memberOrder(r, "order_code")
        val price = payable(o, r.int("price"))
        providerPay(m, o, price, "App阿里旅行信用住")
        return ok(null, "${s.data.o("credit").s("url")}?order_code=${o.s("order_code")}&price=$price&return_url=${r["return_url"]}")
    }

    fun aliCreditCheck(r: Req): JsonElement {
        val m = s.member(r)
        if (m.s("ctf_code").isEmpty()) fail(3201, "请先完善证件信息")
        if (r["name"] != m.s("name")) fail(3202, "姓名与会员信息不符")
        if (r.int("price") > s.data.o("credit").i("limit")) fail(3203, "超出信用住额度")
        return ok()
    }

    // ---- scenic tickets ----

    private fun product(id: String) = s.data.objs("scenic_products").firstOrNull { it.s("product_id") == id } ?: fail(3301, "产品不存在")
    private fun ticket(p: JsonObject, goods: String) = p.objs("tickets").firstOrNull { it.s("goods_id") == goods } ?: fail(3302, "票种不存在")

    /** Tickets of a kind left for a day, after the orders not cancelled. */
    private fun stock(ticket: JsonObject, day: String): Int = ticket.i("stock") - s.orders.filter { it.s("order_status") != "C" }
            .flatMap { it.objs("lmm_order_info") }.flatMap { it.objs("data") }
            .filter { it.s("goods_id") == ticket.s("goods_id") && it.s("date") == day }.sumOf { it.i("quantity") }

    fun scenicProducts(r: Req): JsonElement = ok(s.data.objs("scenic_products")
            .filter { (r["city_code"].isEmpty() || it.s("city_code") == r["city_code"]) && it.s("product_name").contains(r["name"]) }
            .page(r.page).map { it.pick("id", "product_id", "product_name", "img", "price", "address", "level") })

    fun scenicTickets(r: Req): JsonElement {
        r.need("product_id")
        return ok(product(r["product_id"]).objs("tickets").map { t -> t.without("stock") })
    }

    /** Price and tickets left for each of the next 30 days. */
    fun scenicGoods(r: Req): JsonElement {
        r.need("product_id", "goods_id")
        val t = ticket(product(r["product_id"]), r["goods_id"])
        return ok((0L until 30L).map { s.today.plusDays(it).toString() }.map { day -> obj("date" to day, "price" to t.s("price"), "stock" to stock(t, day), "count" to 0) })
    }

    // ---- shop orders ----

    private fun storeOrders(r: Req, kind: String): JsonElement = ok(s.member(r).objs("store_orders")
            .filter { it.s("kind") == kind && (r["status"].isEmpty() || it.s("order_status") == r["status"]) }
            .page(r.page).map { o -> o.without("kind") })

    fun youxuanOrders(r: Req) = storeOrders(r, "youxuan")
    fun scoreOrders(r: Req) = storeOrders(r, "score")

    // ---- gift cards ----

    private val cards get() = s.data.o("gift").objs("cards")

    private fun giftOrder(m: JsonObject, no: String) =
            s.data.objs("gift_orders").firstOrNull { it.s("order_no") == no && it.s("_member") == m.s("code") } ?: fail(4001, "订单不存在")

    /** Buys e-cards: value (at least 50) times amount, plus 10 delivery when an invoice is asked for. */
    fun giftBuy(r: Req): JsonElement {
        val m = s.member(r)
        val value = r.int("value")
        val amount = r.int("amount")
        if (value < 50 || value > 5000 || amount !in 1..99) fail(4002, "面值或数量不正确")
        val invoice = r["title"].isNotEmpty()
        if (invoice && r.int("invoice_amt") != value * amount) fail(4003, "发票金额不正确")
        val fee = if (invoice) s.data.o("gift").i("express_fee") else 0
        val no = s.nextId("G")
        s.data.a("gift_orders").add(obj("order_no" to no, "_member" to m.s("code"), "num" to amount, "status" to "0", "value" to value,
                "card_attr" to "V", "total_amt" to value * amount + fee, "express_fee" to fee, "use_status" to "N", "date" to s.today.toString(),
                "invoice" to r["title"], "exp_date" to s.today.plusDays(s.data.o("gift").i("valid_days").toLong()).toString(),
                "_invoice" to r.params.filterKeys { it.startsWith("invoice") || it == "title" || it == "tax_code" }))
        return ok(obj("order_no" to no), "下单成功")
    }

    fun giftOrders(r: Req): JsonElement {
        val m = s.member(r)
        return ok(obj("list" to s.data.objs("gift_orders").filter { it.s("_member") == m.s("code") }
                .sortedByDescending { it.s("order_no") }.page(r.page).map { it.view() }))
    }

    fun giftOrder(r: Req): JsonElement {
        r.need("order_no")
        return ok(obj("order" to giftOrder(s.member(r), r["order_no"]).view()))
    }

    /** Pays a gift-card order by Alipay; once paid, its cards are issued. */
    fun giftPay(r: Req): JsonElement {
        val m = s.member(r)
        r.need("order_no")
        val o = giftOrder(m, r["order_no"])
        if (o.s("status") != "0") fail(4004, "订单已支付")
        if (r.int("price") != o.i("total_amt")) fail(4005, "支付金额不正确")
        s.thirdParty {
            if (o.s("status") == "0") {
                o["status"] = "2"
                repeat(o.i("num")) {
                    s.data.o("gift").a("cards").add(obj("card_no" to "88" + s.nextId("").padStart(14, '0'), "pass" to sign().take(6),
                            "value" to o.i("value"), "card_attr" to o.s("card_attr"), "status" to 1, "end_date" to o.s("exp_date"),
                            "_order" to o.s("order_no"), "_member" to m.s("code")))
                }
            }
        }
        return ok(obj("price" to o.s("total_amt")), "out_trade_no=${o.s("order_no")}&total_fee=${o.s("total_amt")}&sign=${sign()}")
    }

    fun giftCode(r: Req): JsonElement = s.codeSent("gift", s.member(r).s("phone"))

    fun giftVerify(r: Req): JsonElement = s.codePassed(s.member(r), "gift", r["code"], "_gift_verified")

    /** The cards of a paid order, after an SMS check. Numbers go out as they are (see README). */
    fun giftCards(r: Req): JsonElement {
        val m = s.member(r)
        r.need("order_no")
        val o = giftOrder(m, r["order_no"])
        if (o.s("status") == "0") fail(4006, "订单未支付")
        if (!m.b("_gift_verified")) fail(4007, "请先进行短信验证")
        return ok(obj("cards" to cards.filter { it.s("_order") == o.s("order_no") }.map {
            obj("status" to it.i("status"), "end_date" to it.s("end_date"), "value" to it.s("value"), "card_no" to it.s("card_no"),
                    "card_attr" to it.s("card_attr"), "pass" to it.s("pass"))
        }))
    }

    /**
     * Redeems a card into the wallet. Number and password arrive RSA-encrypted, which this server
     * cannot read: it takes the member's oldest card still to receive, else the oldest unowned one.
     */
    fun giftRedeem(r: Req): JsonElement {
        val m = s.member(r)
        r.need("card_no", "pass")
        val card = cards.filter { it.i("status") == 1 }.let { open -> open.firstOrNull { it.s("_member") == m.s("code") } ?: open.firstOrNull { !it.has("_member") } }
                ?: fail(4008, "卡号或密码错误")
        card["status"] = 3
        m["balance"] = m.i("balance") + card.i("value")
        s.addBill(m, "礼品卡充值", card.i("value"), "add")
        val use = obj("card_no" to card.s("card_no"), "value" to card.i("value"), "amt" to card.i("value"), "card_attr" to card.s("card_attr"), "date" to s.today.toString())
        m.a("gift_uses").add(use)
        s.data.objs("gift_orders").firstOrNull { it.s("order_no") == card.s("_order") }?.let { o ->
            if (cards.none { it.s("_order") == o.s("order_no") && it.i("status") == 1 }) o["use_status"] = "Y"
        }
        return ok(use, "充值成功")
    }

    fun giftUses(r: Req): JsonElement = ok(obj("list" to s.member(r).objs("gift_uses").reversed().page(r.page)))

    fun giftInvoice(r: Req): JsonElement {
        val m = s.member(r)
        r.need("order_no", "title")
        val o = giftOrder(m, r["order_no"])
        if (o.s("status") == "0") fail(4006, "订单未支付")
        if (o.s("invoice").isNotEmpty()) fail(4009, "该订单已开具发票")
        o["invoice"] = r["title"]
        o["_invoice"] = r.params.filterKeys { it.startsWith("invoice") || it == "title" || it == "tax_code" }
        return ok(null, "提交成功")
    }
}
