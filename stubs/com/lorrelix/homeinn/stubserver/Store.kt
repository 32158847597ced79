/*
 * Stand-in for the app's server (see StubServer): the in-memory store. It is seeded from
 * data.json (next to this file on the class path) and holds everything that later calls change:
 * sign-ins, SMS codes, orders, payments and the member's lists.
 */
package com.lorrelix.homeinn.stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class Store(val base: String) {
    val data: JsonObject = load()
    private val tokens = HashMap<String, String>()
    private val codes = HashMap<String, Pair<String, Instant>>()
    val lastCodes = HashMap<String, String>()
    private val random = SecureRandom()
    private var seq = 1000
    private var thirdPartyPaid = false
    private val pendingPayments = ArrayList<() -> Unit>()

    init {
        // a stay commented in the seed is also one of its hotel's comments
        orders.filter { it.has("_comment") }.forEach { o ->
            hotel(o.s("hotel_code")).a("comments").add(o.o("_comment").deepCopy().also { c ->
                c["created_at"] = o.s("end_date") + " 12:00:00"
                c["_member"] = o.s("_member")
            })
        }
    }

    private fun load(): JsonObject {
        val text = Store::class.java.getResourceAsStream("data.json")!!.use { InputStreamReader(it, Charsets.UTF_8).readText() }
        val today = LocalDate.now()
        val dated = Regex("\\{today([+-]\\d+)?\\}").replace(text.replace("\${BASE}", base)) {
            today.plusDays(it.groupValues[1].ifEmpty { "0" }.toLong()).toString()
        }
        return JsonParser().parse(dated).asJsonObject
    }

    val today: LocalDate get() = LocalDate.now()
    fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    fun nextId(prefix: String): String = prefix + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + (++seq)
    fun date(s: String): LocalDate? = runCatching { LocalDate.parse(s.take(10)) }.getOrNull()

    val members: List<JsonObject> get() = data.objs("members")
    val hotels: List<JsonObject> get() = data.objs("hotels")
    val orders: List<JsonObject> get() = data.objs("orders")
    val cities: List<JsonObject> get() = data.objs("cities")

    // ---- members, sign-in and SMS codes ----

    fun memberByPhone(phone: String): JsonObject? = members.firstOrNull { it.s("phone") == phone }

    /** The member of the call's token: 1043 without one, 1403 for one this server never issued. */
    fun member(r: Req): JsonObject {
        val token = r.token
        if (token.isEmpty()) fail(1043, "请先登录")
        val code = tokens[token] ?: fail(1403, "登录已失效，请重新登录")
        return members.first { it.s("code") == code }
    }

    /** The member when the call carries a valid token, else null (for calls that work without one). */
    fun memberOrNull(r: Req): JsonObject? = tokens[r.token]?.let { c -> members.first { it.s("code") == c } }

    fun signIn(m: JsonObject): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = m.s("code") }

    /** "Sends" a fresh six-digit code for [purpose] to [phone]; an older one for the same purpose stops working. */
    fun sendCode(purpose: String, phone: String): String {
        val code = (100000 + random.nextInt(900000)).toString()
        codes["$purpose:$phone"] = code to Instant.now()
        lastCodes[phone] = code
        return code
    }

    /** Sends a code for [purpose] and answers that it went out. */
    fun codeSent(purpose: String, phone: String): JsonObject {
        sendCode(purpose, phone)
        return ok(null, "验证码已发送")
    }

    /** Checks the member's code for [purpose] (using it up) and records [flag] as passed. */
    fun codePassed(m: JsonObject, purpose: String, code: String, flag: String): JsonObject {
        checkCode(purpose, m.s("phone"), code)
        m[flag] = true
        return ok(null, "验证成功")
    }

    /** Checks a code this server issued; [consume] makes it single-use. Codes expire after 5 minutes. */
    fun checkCode(purpose: String, phone: String, code: String, consume: Boolean = true) {
        val key = "$purpose:$phone"
        val (issued, at) = codes[key] ?: fail(1010, "请先获取验证码")
        if (Duration.between(at, Instant.now()) > Duration.ofMinutes(5)) {
            codes.remove(key)
            fail(1012, "验证码已过期，请重新获取")
        }
        if (code.isEmpty() || code != issued) fail(1011, "验证码错误")
        if (consume) codes.remove(key)
    }

    /** Uses up a code issued for [purpose] whose value arrived encrypted, so it cannot be compared. */
    fun takeCode(purpose: String, phone: String) {
        val (_, at) = codes.remove("$purpose:$phone") ?: fail(1010, "请先获取验证码")
        if (Duration.between(at, Instant.now()) > Duration.ofMinutes(5)) fail(1012, "验证码已过期，请重新获取")
    }

    /**
     * A member level by the app's code (2 白金, 3 金, 4 银, 5 E). The table runs from the top level
     * down to the base one, last, as the app takes the last room price for a guest; a code it does
     * not have (0 for no member) is the base level.
     */
    fun levelOf(level: Int): JsonObject = data.objs("levels").let { ls -> ls.firstOrNull { it.i("level") == level } ?: ls.last() }

    /** MemberInfo: the stored profile plus the counters worked out from the member's data. */
    fun memberInfo(m: JsonObject, token: String = ""): JsonObject {
        val mine = orders.filter { it.s("_member") == m.s("code") && !it.b("_deleted") }
        val level = m.i("account_level")
        return m.pick("code", "name", "account_level", "email", "ctf_code", "phone", "next_level_nights", "growth_value",
                "level_up_growth_value", "keep_level_growth_value", "down_days_left", "down_expire_date", "gift_switch",
                "red_packet", "score_speed_times", "balance", "points", "tags", "carbon_points", "B_points").also {
            it["auth_token"] = token
            it["account_desc"] = levelOf(level).s("name")
            it["next_account_desc"] = data.objs("levels").let { ls -> ls[maxOf(0, ls.indexOf(levelOf(level)) - 1)] }.s("name")
            it["not_check_in"] = mine.count { o -> o.s("order_status") in ACTIVE }
            it["checked_in"] = mine.any { o -> o.s("order_status") == "I" }
            it["not_comment"] = mine.count { o -> o.s("order_status") == "O" && !o.has("_comment") }
            it["coupon_num"] = m.objs("coupons").count { c -> couponUsable(c, today) }
            it["yx_cop"] = m.objs("yx_coupons").count { c -> c.s("kind") == "YXQ" }
            it["yx_bre"] = m.objs("yx_coupons").count { c -> c.s("kind") == "ZCQ" }
            it["union_num"] = m.a("bank_cards").size()
        }
    }

    fun couponUsable(c: JsonObject, day: LocalDate): Boolean =
            !c.has("use_date") && date(c.s("start_date"))?.let { !day.isBefore(it) } == true && date(c.s("end_date"))?.let { !day.isAfter(it) } == true

    fun addMessage(m: JsonObject, title: String, text: String, type: String, extra: String) {
        m.a("messages").add(obj("title" to title, "text" to text, "time" to now(), "type" to type, "extra" to extra, "url" to "", "android_url" to ""))
    }

    fun addBill(m: JsonObject, name: String, value: Int, type: String) {
        m.a("bills").add(obj("log_seq" to nextId("W"), "date" to today.toString(), "name" to name, "value" to value, "type" to type,
                "can_invoice" to (type == "add"), "invoice_flag" to false, "title" to (if (type == "add") "+" else "-") + value))
    }

    /** Changes the member's points and logs it under [kind]: A points, B bonus points, C carbon points. */
    fun addPoints(m: JsonObject, kind: String, name: String, points: Int) {
        m["points"] = m.i("points") + points
        m.a("point_logs").add(obj("kind" to kind, "name" to name, "opr" to (if (points >= 0) "add" else "deduct"),
                "points" to Math.abs(points).toString(), "date" to today.toString(), "score" to Math.abs(points), "value" to 0))
    }

    // ---- third-party payments (Alipay, WeChat, UnionPay) ----

    /** Settles a payment the provider would report: now if a test said so, else once it does. */
    fun thirdParty(settle: () -> Unit) {
        if (thirdPartyPaid) settle() else pendingPayments.add(settle)
    }

    fun setThirdPartyPaid(paid: Boolean) {
        thirdPartyPaid = paid
        if (paid) {
            pendingPayments.toList().forEach { it() }
            pendingPayments.clear()
        }
    }

    // ---- cities, hotels, rooms and prices ----

    fun city(code: String): JsonObject? = cities.firstOrNull { it.s("code") == code }
    fun cityByName(name: String): JsonObject? =
            name.trim().removeSuffix("市").takeIf { it.isNotEmpty() }?.let { n -> cities.firstOrNull { it.s("name") == n } }

    fun hotel(code: String): JsonObject = hotels.firstOrNull { it.s("code") == code } ?: fail(2001, "酒店不存在")

    /** A room type of the hotel, among its normal, hour and limited-offer rooms. */
    fun room(h: JsonObject, type: String): JsonObject =
            (h.objs("rooms") + h.objs("hour_rooms") + h.objs("limit_rooms")).firstOrNull { it.s("room_type") == type }
                    ?: fail(2002, "房型不存在")

    fun nights(start: LocalDate, end: LocalDate): List<LocalDate> =
            generateSequence(start) { it.plusDays(1) }.takeWhile { it.isBefore(end) }.toList()

    /** Price of one night for a member level: weekend nights (Friday, Saturday) cost more. */
    fun nightPrice(room: JsonObject, day: LocalDate, level: Int): Int {
        val weekend = (day.dayOfWeek == DayOfWeek.FRIDAY || day.dayOfWeek == DayOfWeek.SATURDAY) && room.has("weekend_price")
        return (if (weekend) room.i("weekend_price") else room.i("price")) * levelOf(level).i("rate") / 100
    }

    fun averagePrice(room: JsonObject, start: LocalDate, end: LocalDate, level: Int): Int =
            nights(start, end).let { n -> if (n.isEmpty()) nightPrice(room, start, level) else n.sumOf { nightPrice(room, it, level) } / n.size }

    /** Rooms of a type still free on every night of the stay, after the orders that hold them. */
    fun available(h: JsonObject, room: JsonObject, start: LocalDate, end: LocalDate, except: JsonObject? = null): Int {
        val held = orders.filter {
            it !== except && it.s("hotel_code") == h.s("code") && it.s("_room_type") == room.s("room_type") && it.s("order_status") in HOLDING
        }
        val used = nights(start, end).maxOfOrNull { day ->
            held.filter { o -> date(o.s("start_date"))?.let { !day.isBefore(it) } == true && date(o.s("end_date"))?.let { day.isBefore(it) } == true }
                    .sumOf { it.i("amount") }
        } ?: 0
        return maxOf(0, room.i("amount") - used)
    }

    /** Check-in and check-out of a call, defaulting to tonight; [strict] refuses past or empty stays. */
    fun stay(r: Req, strict: Boolean = false): Pair<LocalDate, LocalDate> {
        val start = date(r["start_date"])
        val end = date(r["end_date"])
        if (strict && (start == null || end == null || start.isBefore(today) || !end.isAfter(start))) fail(2004, "入住日期不正确")
        val s = if (start == null || start.isBefore(today)) today else start
        return s to (if (end == null || !end.isAfter(s)) s.plusDays(1) else end)
    }

    fun grades(c: JsonObject): List<Int> = c.a("grades").map { it.asInt }
    fun gradeText(c: JsonObject): String = String.format("%.1f", grades(c).average())

    /** Average of the hotel's comments for one grade (0 device, 1 clean, 2 environment, 3 service), or of all. */
    fun grade(h: JsonObject, index: Int = -1): Float {
        val cs = h.objs("comments").map { grades(it) }
        if (cs.isEmpty()) return 0f
        val values = if (index < 0) cs.map { it.average() } else cs.map { it[index].toDouble() }
        return (Math.round(values.average() * 10) / 10.0).toFloat()
    }

    /** A hotel as the lists show it (Hotel): price is the lowest nightly average still bookable. */
    fun hotelItem(h: JsonObject, start: LocalDate, end: LocalDate, level: Int): JsonObject {
        val free = h.objs("rooms").filter { available(h, it, start, end) > 0 }
        val priced = free.ifEmpty { h.objs("rooms") }
        return h.pick("code", "name", "tel", "address", "region_name", "business_area", "new_hotel", "hot", "brand",
                "star_level", "lat", "lng", "tags", "tags_with_colour").also {
            it["hotel_code"] = h.s("code")
            it["photo"] = h.strs("photos").firstOrNull() ?: ""
            it["price"] = priced.minOfOrNull { r -> averagePrice(r, start, end, level) } ?: 0
            it["enable"] = free.isNotEmpty()
            it["ready"] = true
            it["comments_num"] = h.a("comments").size()
            it["sum_avg"] = grade(h)
        }
    }

    fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2).let { it * it } +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    /** The weather of a city on a day, taken in turn from the city's seeded descriptions. */
    fun weather(cityCode: String, day: LocalDate): JsonObject {
        val c = city(cityCode) ?: fail(2301, "城市不存在")
        val kinds = c.strs("weather").ifEmpty { listOf("晴") }
        val temp = c.i("temp") + day.dayOfYear % 5 - 2
        return obj("city" to c.s("name"), "city_name" to c.s("name"), "desp" to kinds[day.dayOfYear % kinds.size], "temp" to temp,
                "range" to "${temp - 4}~${temp + 3}℃", "date" to day.toString().substring(5),
                "day" to listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[day.dayOfWeek.value - 1])
    }

    // ---- orders ----

    fun order(m: JsonObject, code: String): JsonObject =
            orders.firstOrNull { it.s("order_code") == code && it.s("_member") == m.s("code") && !it.b("_deleted") }
                    ?: fail(3001, "订单不存在")

    fun pending(o: JsonObject): Int =
            if (o.s("order_status") in PAYABLE) maxOf(0, o.i("total_price") - o.o("_paid").i("wallet") - o.o("_paid").i("third")) else 0

    /** Records a payment; the order is paid ("P") once nothing is pending. */
    fun pay(o: JsonObject, m: JsonObject, amount: Int, channel: String, method: String) {
        val paid = o.o("_paid")
        paid[channel] = paid.i(channel) + amount
        o["pay_method"] = if (o.s("pay_method").isEmpty()) method else o.s("pay_method") + "+" + method
        if (pending(o) == 0) {
            o["order_status"] = "P"
            o["pay_time"] = now()
            addMessage(m, "支付成功", "订单${o.s("order_code")}已支付", "self_service", o.s("order_code"))
        }
    }

    /** Self-service state: rooms can be chosen from the day before check-in, at hotels that list their rooms. */
    fun serviceStatus(o: JsonObject): String {
        if (hotel(o.s("hotel_code")).a("units").size() == 0) return ""
        return when (o.s("order_status")) {
            "I" -> "I"
            in ACTIVE -> if (date(o.s("start_date"))?.isAfter(today.plusDays(1)) == true) "W" else "S"
            else -> ""
        }
    }

    /** An order as Order2. */
    fun orderView(o: JsonObject): JsonObject {
        val h = hotel(o.s("hotel_code"))
        val room = room(h, o.s("_room_type"))
        val status = o.s("order_status")
        val pending = pending(o)
        val paid = o.o("_paid")
        val payable = pending > 0
        // group pay (part by wallet, the rest another way) when the wallet cannot pay it all
        val balance = members.first { it.s("code") == o.s("_member") }.i("balance")
        return o.view().also {
            it["hotel_name"] = h.s("name")
            it["address"] = h.s("address")
            it["lat"] = h.d("lat")
            it["lng"] = h.d("lng")
            it["tel"] = h.s("tel")
            it["brand"] = h.s("brand")
            it["room_name"] = room.s("room_name")
            it["room_codes"] = o.a("room_codes")
            it["service_status"] = serviceStatus(o)
            it["status_text"] = STATUS_TEXT[status] ?: "已取消"
            it["cancel_tips"] = if (status in ACTIVE) "入住当日18:00前可免费取消" else ""
            it["arrd_time"] = o.s("start_date") + " 18:00"
            it["check_time"] = o.s("end_date") + " 12:00"
            it["pay_info"] = obj("pending_pay" to pending, "wallet" to paid.i("wallet"), "score" to o.i("_score_price"),
                    "third_pay" to paid.i("third"), "is_group_pay" to (payable && balance < pending), "wallet_rule" to "钱包余额可全额或部分抵扣房费",
                    "detail" to o.a("charges_details"))
            it["wxpay"] = payable
            it["alipay"] = payable
            it["unipay"] = payable
            it["balance"] = payable
            // credit stay as the booking form offers it: under 9 nights, one room, no products or tickets added
            it["ali_credit"] = payable && o.i("flag") == 0 && nights(date(o.s("start_date"))!!, date(o.s("end_date"))!!).size < 9 &&
                    o.i("amount") == 1 && o.a("yx_products").size() == 0 && o.a("lmm_order_info").size() == 0
            it["amount"] = o.i("amount")
            it["payed_rec_act"] = data.o("order_rec_act")
            it["rec_act"] = data.o("order_rec_act")
            it["room_control_service"] = obj("android_url" to "${base}h5/service/room")
        }
    }

    companion object {
        /** Booked, not yet stayed: R booked, W and B awaiting payment, D guaranteed, P paid. */
        val ACTIVE = setOf("R", "W", "B", "D", "P")
        val PAYABLE = setOf("R", "W", "B")
        /** Orders that hold rooms. */
        val HOLDING = ACTIVE + "I"
        val STATUS_TEXT = mapOf("R" to "已预订", "W" to "待支付", "B" to "待支付", "D" to "已担保", "P" to "已支付",
                "I" to "已入住", "O" to "已离店", "C" to "已取消")
    }
}
