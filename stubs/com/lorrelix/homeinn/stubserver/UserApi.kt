/*
 * Stand-in for the app's server (see StubServer): UserAPIService (less the gift cards, in
 * OrderApi, and the UnionPay card, in UnionApi): sign-up and sign-in, SMS codes, the profile,
 * contacts, favourites, comments, coupons, wallet, points, invoices, messages and feedback.
 * Passwords and wallet passwords arrive RSA-encrypted with a key whose private half is not to be
 * had, so they are taken as opaque: any non-empty one is accepted.
 */
package com.lorrelix.homeinn.stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.UUID

/**
 * Handles the member endpoints against the shared Store. Each handler first finds the member from
 * the request, or by phone for sign-up and sign-in. It then checks the request's fields, fails
 * with a numbered message when a check does not pass, changes the member's JSON in place and
 * answers through ok, codeSent or text. Multi-step flows keep their progress as underscore flags
 * on the member. A phone change runs verifyPassword (_password_ok), a type 2 code, verifyOldPhone
 * (_old_phone_ok), a type 3 code and then changePhone, which clears both flags.
 */
class UserApi(private val s: Store) {

    private fun phone(r: Req, key: String = "phone"): String {
        r.need(key)
        if (!Regex("1\\d{10}").matches(r[key])) fail(1006, "手机号格式不正确")
        return r[key]
    }

    private fun registered(phone: String) = s.memberByPhone(phone) ?: fail(1003, "该手机号尚未注册")

    /** A member whose account asks for its name (1004) before a code goes out, until the name matches. */
    private fun named(m: JsonObject, r: Req) = m.also { if (m.b("_name_check") && r["name"] != m.s("name")) fail(1004, "请输入账户姓名") }

    private fun signedIn(m: JsonObject) = ok(s.memberInfo(m, s.signIn(m)), "登录成功")

    // ---- sign-up, sign-in and passwords ----

    fun signupCode(r: Req): JsonElement {
        val phone = phone(r)
        if (s.memberByPhone(phone) != null) fail(1005, "该手机号已注册")
        return s.codeSent("signup", phone)
    }

    fun register(r: Req): JsonElement {
        val phone = phone(r)
        r.need("code", "password")
        if (s.memberByPhone(phone) != null) fail(1005, "该手机号已注册")
        s.checkCode("signup", phone, r["code"])
        val m = obj("code" to s.nextId("M"), "name" to r["name"].ifEmpty { phone.takeLast(4) + "会员" }, "phone" to phone, "email" to "",
                "ctf_code" to "", "account_level" to 5, "balance" to 0, "points" to 0, "carbon_points" to 0, "B_points" to 0,
                "score_speed_times" to 1, "prefs" to obj("splash_codes" to "", "must_pay" to false, "login_msg" to "欢迎加入"))
        s.data.a("members").add(m)
        return ok(obj("auth_token" to s.signIn(m), "card_code" to m.s("code")), "注册成功")
    }

    /** Phone or email with any non-empty password. */
    fun login(r: Req): JsonElement {
        if (r["password"].isEmpty()) fail(1007, "请输入密码")
        val m = when {
            r["phone"].isNotEmpty() -> s.memberByPhone(r["phone"])
            r["email"].isNotEmpty() -> s.members.firstOrNull { it.s("email").equals(r["email"], ignoreCase = true) }
            else -> null
        } ?: fail(1008, "账号或密码错误")
        return signedIn(m)
    }

    fun loginCode(r: Req): JsonElement = s.codeSent("login", named(registered(phone(r)), r).s("phone"))

    fun codeLogin(r: Req): JsonElement {
        val m = registered(phone(r))
        s.checkCode("login", m.s("phone"), r["code"])
        return signedIn(m)
    }

    fun resetCode(r: Req): JsonElement = s.codeSent("reset", named(registered(phone(r)), r).s("phone"))

    /** Checks the reset code without using it up: the reset itself checks it again. */
    fun checkResetCode(r: Req): JsonElement {
        s.checkCode("reset", registered(phone(r)).s("phone"), r["code"], consume = false)
        return ok(null, "验证成功")
    }

    fun resetPassword(r: Req): JsonElement {
        val m = registered(phone(r))
        r.need("password")
        s.checkCode("reset", m.s("phone"), r["code"])
        return ok(null, "密码已重置")
    }

    fun changePassword(r: Req): JsonElement {
        s.member(r)
        r.need("passwords")
        return ok(null, "密码修改成功")
    }

    /** 0 while the phone is free to register. */
    fun checkPhone(r: Req): JsonElement {
        if (s.memberByPhone(phone(r)) != null) fail(1005, "该手机号已注册")
        return ok(null, "该手机号可以注册")
    }

    // ---- changing the phone: password, code to the old phone, code to the new one ----

    fun verifyPassword(r: Req): JsonElement {
        val m = s.member(r)
        r.need("password")
        m["_password_ok"] = true
        return ok(null, "验证成功")
    }

    /** code_type 2 sends to the member's phone, 3 to the new phone once the old one is confirmed. */
    fun changePhoneCode(r: Req): JsonElement {
        val m = s.member(r)
        return when (r["code_type"]) {
            "2" -> {
                if (!m.b("_password_ok")) fail(1013, "请先验证登录密码")
                s.codeSent("change_old", m.s("phone"))
            }
            "3" -> {
                val phone = phone(r)
                if (!m.b("_old_phone_ok")) fail(1013, "请先验证原手机号")
                if (s.memberByPhone(phone) != null) fail(1005, "该手机号已注册")
                s.codeSent("change_new", phone)
            }
            else -> fail(1001, "验证码类型不正确")
        }
    }

    fun verifyOldPhone(r: Req): JsonElement = s.codePassed(s.member(r), "change_old", r["code"], "_old_phone_ok")

    fun changePhone(r: Req): JsonElement {
        val m = s.member(r)
        val phone = phone(r)
        if (!m.b("_old_phone_ok")) fail(1013, "请先验证原手机号")
        if (s.memberByPhone(phone) != null) fail(1005, "该手机号已注册")
        s.checkCode("change_new", phone, r["code"])
        m["phone"] = phone
        m.remove("_old_phone_ok")
        m.remove("_password_ok")
        return ok(null, "手机号修改成功")
    }

    /** A one-time code the H5 pages take in place of the token. */
    fun authCode(r: Req): JsonElement {
        s.member(r)
        return ok(obj("auth_code" to UUID.randomUUID().toString().replace("-", "").take(16)))
    }

    /** Stores an ID number that passes the national check (18 characters with check digit, or 15 digits). */
    fun updateIdNumber(r: Req): JsonElement {
        val m = s.member(r)
        val id = r["ctf_no"].uppercase()
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val valid = Regex("\\d{15}").matches(id) || Regex("\\d{17}[0-9X]").matches(id) &&
                "10X98765432"[(0..16).sumOf { (id[it] - '0') * weights[it] } % 11] == id[17]
        if (!valid) fail(1014, "证件号码不正确")
        m["ctf_code"] = id
        return ok(null, "保存成功")
    }

    // ---- profile ----

    fun info(r: Req): JsonElement = ok(s.memberInfo(s.member(r), r.token))

    fun tags(r: Req): JsonElement {
        val m = s.member(r)
        return ok(m.o("prefs").deepCopy().also { it["auth_token"] = r.token })
    }

    fun popup(r: Req): JsonElement =
            ok(s.data.objs("popups").firstOrNull { it.i("level") == r.int("level") }?.pick("id", "title", "content", "ios_url", "android_url"))

    fun rights(r: Req): JsonElement = ok(s.data.o("recs"))
    fun shopping(r: Req): JsonElement = ok(s.data.a("shopping"))

    /** Activation code of a hotel's employee: a one-time reward while the campaign runs (1 once it ended). */
    fun activate(r: Req): JsonElement {
        val m = s.member(r)
        val a = s.data.o("activation")
        if (s.date(a.s("end_date"))?.let { s.today.isAfter(it) } != false) fail(1, "活动已结束")
        val h = s.hotels.firstOrNull { it.s("code") == r["hotel_code"] }
        if (h == null || r["emp_id"] !in h.strs("staff")) fail(3801, "激活码不正确")
        if (m.b("_activated")) fail(3802, "您已参与过该活动")
        m["_activated"] = true
        s.addPoints(m, "A", "激活奖励", a.i("points"))
        return ok(obj("android_url" to a.s("android_url"), "content" to a.s("content")), "激活成功")
    }

    // ---- contacts ----

    fun contacts(r: Req): JsonElement = ok(s.member(r).a("contacts"))

    fun addContact(r: Req): JsonElement {
        val m = s.member(r)
        r.need("name")
        val phone = phone(r)
        if (m.objs("contacts").any { it.s("name") == r["name"] && it.s("phone") == phone }) fail(1015, "常用联系人已存在")
        m.a("contacts").add(obj("name" to r["name"], "phone" to phone))
        return ok(null, "添加成功")
    }

    fun deleteContact(r: Req): JsonElement {
        val m = s.member(r)
        val c = m.objs("contacts").firstOrNull { it.s("name") == r["name"] && it.s("phone") == r["phone"] } ?: fail(1016, "联系人不存在")
        m.a("contacts").remove(c)
        return ok(null, "删除成功")
    }

    // ---- favourites, stays and comments ----

    fun favourites(r: Req): JsonElement {
        val m = s.member(r)
        return m.strs("favourites").mapNotNull { c -> s.hotels.firstOrNull { it.s("code") == c } }.page(r.page)
                .map { s.hotelItem(it, s.today, s.today.plusDays(1), m.i("account_level")) }.let { ok(it, if (it.isEmpty()) "暂无收藏的酒店" else "成功") }
    }

    fun addFavourite(r: Req): JsonElement {
        val m = s.member(r)
        r.need("hotel_code")
        s.hotel(r["hotel_code"])
        if (r["hotel_code"] in m.strs("favourites")) fail(3701, "已收藏该酒店")
        m.a("favourites").add(r["hotel_code"])
        return ok(null, "收藏成功")
    }

    fun deleteFavourite(r: Req): JsonElement {
        val m = s.member(r)
        if (r["hotel_code"] !in m.strs("favourites")) fail(3702, "未收藏该酒店")
        m.a("favourites").removeAll { it.asString == r["hotel_code"] }
        return ok(null, "已取消收藏")
    }

    /** Stays to comment (type 1) or commented (type 2), as HotelBooking. */
    fun stays(r: Req): JsonElement {
        val m = s.member(r)
        val commented = r.int("type") == 2
        return ok(s.orders.filter { it.s("_member") == m.s("code") && it.s("order_status") == "O" && it.has("_comment") == commented }
                .sortedByDescending { it.s("end_date") }.map { o ->
                    val h = s.hotel(o.s("hotel_code"))
                    h.pick("lat", "lng", "tel", "brand", "address", "region_name").also {
                        it["sum_avg"] = s.grade(h)
                        it["arr_date"] = o.s("start_date")
                        it["dep_date"] = o.s("end_date")
                        it["hotel_code"] = h.s("code")
                        it["hotel_name"] = h.s("name")
                        it["room_type"] = s.room(h, o.s("_room_type")).s("room_name")
                        it["booking_no"] = o.s("order_code")
                        it["photo"] = h.strs("photos").firstOrNull() ?: ""
                        it["content"] = if (commented) o.o("_comment").s("content") else ""
                    }
                })
    }

    /** A comment on a stay: grades "device,clean,environment,service" from 1 to 5. */
    fun comment(r: Req): JsonElement {
        val m = s.member(r)
        r.need("booking_no", "content")
        val o = s.order(m, r["booking_no"])
        if (r["hotel_code"].isNotEmpty() && r["hotel_code"] != o.s("hotel_code")) fail(3001, "订单不存在")
        if (o.s("order_status") != "O") fail(3601, "离店后才能点评")
        if (o.has("_comment")) fail(3602, "该订单已点评")
        val grades = r["grade"].split(",").map { it.trim().toIntOrNull() ?: 0 }
        if (grades.size != 4 || grades.any { it !in 1..5 }) fail(3603, "请为各项打分")
        val c = obj("content" to r["content"], "grades" to grades, "target" to r["target"])
        o["_comment"] = c
        s.hotel(o.s("hotel_code")).a("comments").add(c.deepCopy().also {
            it["reply"] = ""
            it["created_at"] = s.now()
            it["_member"] = m.s("code")
        })
        return ok(null, "点评成功")
    }

    // ---- coupons and points ----

    /** Coupons grouped by value: type 0 usable now, type 1 used or expired. */
    fun coupons(r: Req): JsonElement {
        val m = s.member(r)
        val usable = r["type"] != "1"
        return ok(m.objs("coupons").filter { s.couponUsable(it, s.today) == usable }.groupBy { it.i("price") }.toSortedMap(reverseOrder())
                .map { (value, items) -> obj("value" to value.toString(), "items" to items.map { it.view() }) })
    }

    /** Goods (YXQ) or breakfast (ZCQ) coupons. */
    fun productCoupons(r: Req): JsonElement =
            ok(s.member(r).objs("yx_coupons").filter { it.s("kind") == r["coupon_code"] }.map { it.pick("code", "name", "price", "end_date") })

    private fun points(r: Req, kind: String): JsonElement =
            ok(s.member(r).objs("point_logs").filter { it.s("kind") == kind }.sortedByDescending { it.s("date") }.page(r.page).map { p ->
                p.without("kind").also { it["type"] = if (p.s("opr") == "deduct") 1 else 0 }
            })

    fun pointLog(r: Req) = points(r, r["type"].ifEmpty { "A" })
    fun carbonLog(r: Req) = points(r, "C")

    // ---- wallet ----

    /** Wallet log, newest first: "sub" payments, "add" top-ups and refunds, each titled with its signed amount. */
    fun bills(r: Req): JsonElement = ok(s.member(r).objs("bills").filter { r["type"].isEmpty() || it.s("type") == r["type"] }
            .sortedByDescending { it.s("date") }.page(r.page).map { b -> b.without("type") })

    /** Top-up by Alipay: the balance grows once the provider reports paid. */
    fun topUp(r: Req): JsonElement {
        val m = s.member(r)
        val price = r.int("price")
        if (price < 1 || price > 50000) fail(1024, "充值金额不正确")
        s.thirdParty {
            m["balance"] = m.i("balance") + price
            s.addBill(m, "钱包充值", price, "add")
        }
        return ok("out_trade_no=${s.nextId("R")}&total_fee=$price&sign=${UUID.randomUUID().toString().replace("-", "")}")
    }

    /** 0 (with a prompt) while the member has no wallet password yet. */
    fun walletFirstUse(r: Req): JsonElement {
        if (s.member(r).b("_wallet_password")) fail(1025, "钱包密码已设置")
        return ok(null, "您还未设置钱包支付密码，是否现在设置？")
    }

    fun setWalletPassword(r: Req): JsonElement {
        val m = s.member(r)
        r.need("password")
        if (m.b("_wallet_password")) fail(1026, "钱包密码已设置，请使用修改密码")
        m["_wallet_password"] = true
        return ok(null, "钱包密码设置成功")
    }

    fun changeWalletPassword(r: Req): JsonElement {
        val m = s.member(r)
        r.need("old_password", "new_password")
        if (!m.b("_wallet_password")) fail(1023, "请先设置钱包密码")
        return ok(null, "钱包密码修改成功")
    }

    private fun checkIdentity(m: JsonObject, r: Req) {
        if (m.s("ctf_code").isEmpty() || !r["id_no"].equals(m.s("ctf_code"), ignoreCase = true)) fail(1027, "证件号码与账户不符")
    }

    fun walletResetCode(r: Req): JsonElement {
        val m = s.member(r)
        checkIdentity(m, r)
        if (r["phone"] != m.s("phone")) fail(1028, "手机号与账户不符")
        return s.codeSent("wallet", m.s("phone"))
    }

    fun checkWalletResetCode(r: Req): JsonElement {
        val m = s.member(r)
        s.checkCode("wallet", m.s("phone"), r["sms_code"], consume = false)
        return ok(null, "验证成功")
    }

    fun resetWalletPassword(r: Req): JsonElement {
        val m = s.member(r)
        checkIdentity(m, r)
        r.need("password")
        s.checkCode("wallet", m.s("phone"), r["sms_code"])
        m["_wallet_password"] = true
        return ok(null, "钱包密码已重置")
    }

    /** The code that confirms paying a stay with points. */
    fun scoreCode(r: Req): JsonElement = s.codeSent("score", s.member(r).s("phone"))

    // ---- invoices ----

    fun delivery(r: Req): JsonElement = ok(s.member(r).o("delivery"))

    fun saveDelivery(r: Req): JsonElement {
        val m = s.member(r)
        r.need("name", "mobile", "address")
        m["delivery"] = obj(*listOf("name", "mobile", "province", "city", "district", "address", "zip_code", "invoice_head", "tax_code",
                "invoice_content", "express_type").map { it to r[it] }.toTypedArray()).also { it["invoice_type"] = r.int("invoice_type", 1) }
        return ok(null, "保存成功")
    }

    /** An invoice for one top-up of the wallet log, for its exact amount. */
    fun billInvoice(r: Req): JsonElement {
        val m = s.member(r)
        r.need("log_seq", "invoice_head", "name", "mobile", "address")
        val b = m.objs("bills").firstOrNull { it.s("log_seq") == r["log_seq"] } ?: fail(4101, "记录不存在")
        if (!b.b("can_invoice") || b.b("invoice_flag")) fail(4102, "该记录不能开票")
        if (r.int("invoice_money") != b.i("value")) fail(4103, "开票金额不正确")
        b["invoice_flag"] = true
        return ok(null, "申请成功")
    }

    fun invoices(r: Req): JsonElement =
            ok(s.member(r).objs("invoices").filter { !r.has("type") || it.i("type") == r.int("type") })

    /** Type 0 is a special VAT invoice and needs the company's tax and bank details; 1 is a plain one. */
    private fun invoiceFields(r: Req): JsonObject {
        r.need("invoice_head")
        val type = r.int("type", 1)
        if (type == 0) r.need("tax_code", "bank_name", "bank_acc", "address", "mobile")
        return obj("type" to type, "invoice_head" to r["invoice_head"], "tax_code" to r["tax_code"], "bank_name" to r["bank_name"],
                "bank_acc" to r["bank_acc"], "address" to r["address"], "mobile" to r["mobile"])
    }

    fun addInvoice(r: Req): JsonElement {
        val m = s.member(r)
        val fields = invoiceFields(r)
        if (m.objs("invoices").any { it.s("invoice_head") == fields.s("invoice_head") && it.i("type") == fields.i("type") }) fail(4202, "发票抬头已存在")
        fields["invoice_id"] = s.nextId("I")
        fields["is_defaut"] = m.a("invoices").size() == 0
        m.a("invoices").add(fields)
        return ok(null, "添加成功")
    }

    private fun invoice(m: JsonObject, id: String) = m.objs("invoices").firstOrNull { it.s("invoice_id") == id } ?: fail(4203, "发票抬头不存在")

    fun updateInvoice(r: Req): JsonElement {
        val m = s.member(r)
        val inv = invoice(m, r.vars[0])
        invoiceFields(r).entrySet().forEach { inv.add(it.key, it.value) }
        return ok(null, "修改成功")
    }

    fun deleteInvoice(r: Req): JsonElement {
        val m = s.member(r)
        val inv = invoice(m, r.vars[0])
        m.a("invoices").remove(inv)
        if (inv.b("is_defaut")) m.objs("invoices").firstOrNull()?.set("is_defaut", true)
        return ok(null, "删除成功")
    }

    /** Read as Call<String>: the answer is a bare JSON string. */
    fun defaultInvoice(r: Req): JsonElement = try {
        val m = s.member(r)
        val inv = invoice(m, r.vars[0])
        m.objs("invoices").forEach { it["is_defaut"] = it === inv }
        text("设置成功")
    } catch (e: ApiError) {
        text(e.message ?: "")
    }

    // ---- messages and feedback ----

    fun messages(r: Req): JsonElement = ok(s.member(r).objs("messages").mapIndexed { i, msg ->
        msg.view().also {
            it["_id"] = i + 1
            it["read"] = false
        }
    }.reversed())

    fun feedbackTypes(r: Req): JsonElement = ok(s.data.a("feedback"))

    /** Feedback on one category: some of its options, or words of one's own. */
    fun feedback(r: Req): JsonElement {
        val m = s.member(r)
        val type = s.data.objs("feedback").firstOrNull { it.s("id") == r["advice_id"] } ?: fail(3901, "反馈类型不正确")
        val items = r["advice_item_ids"].split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val known = type.objs("advice_items").map { it.s("id") }
        if (items.any { it !in known }) fail(3901, "反馈选项不正确")
        if (items.isEmpty() && r["other"].isEmpty()) fail(3902, "请选择或填写反馈内容")
        s.data.a("_feedbacks").add(obj("member" to m.s("code"), "advice_id" to type.i("id"), "items" to items, "other" to r["other"], "time" to s.now()))
        return ok(null, "感谢您的反馈")
    }
}
