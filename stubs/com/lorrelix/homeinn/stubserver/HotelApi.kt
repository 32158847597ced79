/*
 * Stand-in for the app's server (see StubServer): HotelAPIService, hotel search, hotel and room
 * details, prices per night, comments and room self-selection.
 */
package com.lorrelix.homeinn.stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.LocalDate

class HotelApi(private val s: Store) {
    private fun level(r: Req): Int = s.memberOrNull(r)?.i("account_level") ?: r.int("account_level")

    private fun csv(value: String) = value.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * The hotel list: city, brand ("all" or codes), filters (new_hotel, can_exchange,
     * price_<min>_<max>), services (all required), region or landmark, sorted by sort, ten a page.
     * When nothing matches, or the app asks with is_rec=1, the city's other hotels come as rec_hotels.
     */
    fun list(r: Req): JsonElement {
        val (start, end) = s.stay(r)
        val level = level(r)
        val inCity = s.hotels.filter { r["city_code"].isEmpty() || it.s("city_code") == r["city_code"] }
        var found = inCity
        val brands = csv(r["brand"]).filter { it != "all" }
        if (brands.isNotEmpty()) found = found.filter { it.s("brand") in brands }
        csv(r["filter"]).forEach { f ->
            found = when {
                f == "new_hotel" -> found.filter { it.b("new_hotel") }
                f == "can_exchange" -> found.filter { it.b("can_exchange") }
                f.startsWith("price_") -> {
                    val (min, max) = f.removePrefix("price_").split("_").map { it.toIntOrNull() ?: 0 } + listOf(0, 0)
                    found.filter { s.hotelItem(it, start, end, level).i("price").let { p -> p >= min && (max <= 0 || p <= max) } }
                }
                else -> found
            }
        }
        csv(r["services"]).forEach { code -> found = found.filter { code in csv(it.s("service")) } }
        if (r["region"].isNotEmpty()) found = found.filter { it.s("region_name") == r["region"] || it.s("business_area") == r["region"] }
        if (r["landmark"].isNotEmpty()) {
            val mark = s.cities.flatMap { it.objs("landmarks") }.firstOrNull { it.s("name") == r["landmark"] }
            found = found.filter {
                if (mark != null) s.distanceKm(mark.d("lat"), mark.d("lng"), it.d("lat"), it.d("lng")) <= 3.0
                else it.s("address").contains(r["landmark"]) || it.s("business_area").contains(r["landmark"])
            }
        }
        val isRec = r.int("is_rec") == 1 || found.isEmpty()
        val items = sorted((if (isRec) inCity - found else found).map { s.hotelItem(it, start, end, level) }, r).page(r.page)
        return ok(obj("is_rec" to (if (isRec) 1 else 0), "hotels" to (if (isRec) emptyList() else items), "rec_hotels" to (if (isRec) items else emptyList())))
    }

    private fun sorted(items: List<JsonObject>, r: Req): List<JsonObject> {
        val lat = r["lat"].toDoubleOrNull() ?: 0.0
        val lng = r["lng"].toDoubleOrNull() ?: 0.0
        val rec = compareByDescending<JsonObject> { s.hotel(it.s("code")).i("rec") }
        return when (r["sort"]) {
            "dis" -> if (lat > 0 && lng > 0) items.sortedBy { s.distanceKm(lat, lng, it.d("lat"), it.d("lng")) } else items.sortedWith(rec)
            "price_up" -> items.sortedBy { it.i("price") }
            "price_down" -> items.sortedByDescending { it.i("price") }
            "score" -> items.sortedByDescending { it.d("sum_avg") }
            "vas" -> items.sortedByDescending { s.hotel(it.s("code")).i("vas") }
            else -> items.sortedWith(rec)
        }
    }

    fun info(r: Req): JsonElement {
        val h = s.hotel(r.vars[0])
        return ok(h.pick("code", "name", "brand", "address", "lng", "lat", "region_name", "hotel_msg", "photos", "tel", "service", "new_hotel", "desp").also {
            it["sum_avg"] = s.grade(h)
            it["comments_num"] = h.a("comments").size()
            it["shower_grade_avg"] = s.grade(h, 0)
            it["clean_grade_avg"] = s.grade(h, 1)
            it["sleep_grade_avg"] = s.grade(h, 2)
            it["service_grade_avg"] = s.grade(h, 3)
            it["price"] = s.hotelItem(h, s.today, s.today.plusDays(1), 0).i("price")
            it["comment_url"] = "${s.base}h5/comments/${h.s("code")}"
            it["avatar"] = h.strs("photos").firstOrNull() ?: ""
        })
    }

    private fun tags(room: JsonObject) = room.strs("tags").map { obj("content" to it, "colour" to "#E67E22") }

    /** A room type as RoomInfo for a stay: rooms left, prices per member level and per sale plan. */
    fun roomInfo(h: JsonObject, room: JsonObject, start: LocalDate, end: LocalDate, level: Int, points: Int): JsonObject {
        val left = s.available(h, room, start, end)
        val price = s.averagePrice(room, start, end, level)
        val nights = maxOf(1, s.nights(start, end).size)
        val plans = if (room.has("weekend_price")) s.data.objs("sales").filter { !it.b("score") || h.b("can_exchange") } else s.data.objs("sales").take(1)
        val sales = plans.map { p ->
            val score = p.b("score")
            obj("name" to p.s("name"), "code" to p.s("code"), "price" to (if (score) 0 else price - p.i("reduce")),
                    "score" to (if (score) room.i("score") else 0), "amount" to left,
                    "rules" to obj("guarantee" to (room.b("guarantee") && !p.b("must_pay") && !score), "must_pay" to p.b("must_pay"), "need_score" to (if (score) room.i("score") * nights else 0)),
                    "tags" to p.a("tags"), "tags_with_colour" to p.strs("tags").map { obj("content" to it, "colour" to "#2E86C1") },
                    "price_desc" to p.a("price_desc"), "enable" to true, "reason" to "")
        }
        return room.pick("room_type", "room_name", "tags").also {
            it["amount"] = left
            it["lowest_price"] = sales.filter { p -> p.i("score") == 0 }.minOfOrNull { p -> p.i("price") } ?: price
            it["std_price"] = s.averagePrice(room, start, end, 0)
            it["photo"] = "${s.base}img/room_${h.s("code")}_${room.s("room_type")}.png"
            it["photo_big"] = "${s.base}img/room_${h.s("code")}_${room.s("room_type")}_big.png"
            it["desc"] = listOf(room.s("bed"), room.s("area"), room.s("window")).filter { d -> d.isNotEmpty() }.joinToString(" ")
            it["price"] = s.data.objs("levels").map { l -> obj("price" to s.averagePrice(room, start, end, l.i("level")), "account_level" to l.i("level"), "desp" to l.s("name")) }
            it["sale"] = sales
            it["score"] = obj("score" to room.i("score"), "mount" to points, "name" to "积分兑换")
            it["tags_with_colour"] = tags(room)
        }
    }

    /** The hotel's rooms for the stay, with its promotion. */
    fun rooms(r: Req): JsonElement {
        r.need("hotel_code")
        val h = s.hotel(r["hotel_code"])
        val (start, end) = s.stay(r)
        val points = s.memberOrNull(r)?.i("points") ?: 0
        return ok(obj("rooms" to h.objs("rooms").map { roomInfo(h, it, start, end, level(r), points) },
                "promo" to h.o("promo"), "is_btg" to false))
    }

    /**
     * Booking information for one room type, sale plan and stay: the price of each night (in
     * points when kind is 1), the member's coupons valid each night, the points rule, the hotel's
     * offer and add-on products.
     */
    fun dailyPrices(r: Req): JsonElement {
        r.need("hotel_code", "room_type")
        val h = s.hotel(r["hotel_code"])
        val room = s.room(h, r["room_type"])
        val (start, end) = s.stay(r, strict = true)
        val m = s.memberOrNull(r)
        val level = m?.i("account_level") ?: 0
        val byScore = r.int("kind") == 1
        val sale = if (r["sale_code"].isEmpty()) null
        else s.data.objs("sales").firstOrNull { it.s("code") == r["sale_code"] } ?: fail(2005, "价格计划不存在")
        if (byScore && !h.b("can_exchange")) fail(2006, "该酒店不支持积分兑换")
        if (s.available(h, room, start, end) <= 0) fail(2003, "该房型已订完")
        val nights = s.nights(start, end)
        val cityCode = h.s("city_code")
        return ok(obj(
                "info" to nights.map { day ->
                    obj("date" to day.toString(), "price" to (if (byScore) 0 else s.nightPrice(room, day, level) - (sale?.i("reduce") ?: 0)),
                            "standard_price" to s.nightPrice(room, day, 0), "score" to (if (byScore) room.i("score") else 0))
                },
                "score_rule" to (if (m != null && !byScore) s.data.o("score_rule") else null),
                "coupons" to (if (m == null || byScore) emptyList() else nights.map { day ->
                    obj("date" to day.toString(), "tickets" to m.objs("coupons").filter { s.couponUsable(it, day) }.map { it.view() })
                }.filter { it.a("tickets").size() > 0 }),
                "activity" to (if (byScore) null else h.get("activity")),
                "can_ali_pay" to !byScore, "ali_credit_promo" to "信用住，离店后再付款", "can_speed_up" to (level == 2 || level == 3),
                "is_btg" to false, "can_lmm" to s.data.objs("scenic_products").any { it.s("city_code") == cityCode },
                "arrive" to "18:00", "prefer" to listOf("无烟房", "高楼层", "安静"),
                "check_in_hint" to "14:00后可入住", "cancel_hint" to "入住当日18:00前可免费取消", "hint" to room.s("remark"),
                "yx_products" to (if (byScore) emptyList() else h.objs("yx_products"))))
    }

    fun roomDetail(r: Req): JsonElement {
        r.need("hotel_code", "room_type")
        val h = s.hotel(r["hotel_code"])
        val room = s.room(h, r["room_type"])
        return ok(room.pick("bed", "area", "window", "people", "remark", "facilities", "recommendation").also {
            it["photo"] = "${s.base}img/room_${h.s("code")}_${room.s("room_type")}_big.png"
        })
    }

    /** Room numbers of the order's type that no other order has chosen. */
    private fun freeUnits(o: JsonObject): List<JsonObject> {
        val taken = s.orders.filter { it !== o && it.s("hotel_code") == o.s("hotel_code") && it.s("order_status") in Store.HOLDING }
                .flatMap { it.strs("room_codes") }.toSet()
        return s.hotel(o.s("hotel_code")).objs("units").filter { it.s("room_type") == o.s("_room_type") && it.s("number") !in taken }
    }

    private fun selectable(r: Req): JsonObject {
        r.need("order_code")
        val o = s.order(s.member(r), r["order_code"])
        if (s.serviceStatus(o) != "S") fail(3101, "当前订单暂不能选房")
        return o
    }

    fun roomsToSelect(r: Req): JsonElement {
        val o = selectable(r)
        val units = freeUnits(o)
        return ok(obj("building_id" to (units.firstOrNull()?.s("building") ?: ""), "room_codes" to o.a("room_codes"),
                "rooms" to units.map { it.pick("building", "floor", "number", "window", "smoking", "direction", "community", "description") }))
    }

    /** Chooses as many free rooms of the order's type as it books. */
    fun selectRooms(r: Req): JsonElement {
        val o = selectable(r)
        val codes = csv(r["room_codes"]).distinct()
        if (codes.size != o.i("amount")) fail(3102, "请选择${o.i("amount")}间房")
        val free = freeUnits(o).map { it.s("number") }
        codes.firstOrNull { it !in free }?.let { fail(3103, "房间${it}不可选") }
        o["room_codes"] = codes
        return ok(codes, "选房成功")
    }

    /** The hotel's comments, newest first, ten a page; the app counts these pages from 1. */
    fun comments(r: Req): JsonElement {
        r.need("hotel_code")
        return ok(s.hotel(r["hotel_code"]).objs("comments").sortedByDescending { it.s("created_at") }.page(r.page - 1).map {
            obj("content" to it.s("content"), "grade" to s.gradeText(it), "reply" to it.s("reply"), "created_at" to it.s("created_at"))
        })
    }

    /** The self-service view of an order (Order3): rooms, weather and the hotel's services. */
    fun selfService(r: Req): JsonElement {
        r.need("order_code")
        val o = s.order(s.member(r), r["order_code"])
        val v = s.orderView(o)
        val h = s.hotel(o.s("hotel_code"))
        val start = s.date(o.s("start_date")) ?: s.today
        return ok(v.pick("address", "amount", "brand", "end_date", "hotel_code", "hotel_name", "lat", "lng", "order_code", "order_status",
                "room_codes", "room_name", "service_status", "start_date", "tel").also {
            it["show_room_control"] = o.s("order_status") == "I"
            it["check_out"] = if (o.s("order_status") == "I") obj("android_url" to "${s.base}h5/checkout/${o.s("order_code")}", "redirect_type" to "oauth2") else null
            it["weather"] = s.weather(h.s("city_code"), maxOf(start, s.today))
            it["weathers"] = (0L..2L).map { d -> s.weather(h.s("city_code"), maxOf(start, s.today).plusDays(d)) }
            it["services"] = s.data.a("self_services")
        })
    }

    /** Hotels of a city that sell rooms of [kind] (hour or limited-offer rooms), nearest or best first. */
    private fun kindHotels(r: Req, kind: String): JsonElement {
        val lat = r["lat"].toDoubleOrNull() ?: 0.0
        val lng = r["lng"].toDoubleOrNull() ?: 0.0
        val list = s.hotels.filter { (r["city_code"].isEmpty() || it.s("city_code") == r["city_code"]) && it.a(kind).size() > 0 }
                .sortedWith(if (lat > 0 && lng > 0) compareBy { s.distanceKm(lat, lng, it.d("lat"), it.d("lng")) } else compareByDescending { it.i("rec") })
        return ok(list.page(r.page).map { h ->
            s.hotelItem(h, s.today, s.today.plusDays(1), level(r)).also { item ->
                item["price"] = h.objs(kind).minOf { it.i("price") }
                item["enable"] = h.objs(kind).any { s.available(h, it, s.today, s.today.plusDays(1)) > 0 }
            }
        })
    }

    private fun kindRooms(r: Req, kind: String): JsonElement {
        val h = s.hotel(r.vars[0])
        val points = s.memberOrNull(r)?.i("points") ?: 0
        return ok(h.objs(kind).map { roomInfo(h, it, s.today, s.today.plusDays(1), level(r), points) })
    }

    fun hourHotels(r: Req) = kindHotels(r, "hour_rooms")
    fun hourRooms(r: Req) = kindRooms(r, "hour_rooms")
    fun limitHotels(r: Req) = kindHotels(r, "limit_rooms")
    fun limitRooms(r: Req) = kindRooms(r, "limit_rooms")

    fun disneyEntry(r: Req): JsonElement = ok(s.data.o("disney").pick("title", "desc", "tickets"))

    /** The park tickets for an entry day within the sale window that starts at start_date. */
    fun disneyTickets(r: Req): JsonElement {
        s.member(r)
        val disney = s.data.o("disney")
        val start = s.date(r["start_date"]) ?: fail(2401, "日期不正确")
        val enter = s.date(r["enter_date"]) ?: fail(2401, "日期不正确")
        if (enter.isBefore(s.today) || enter.isBefore(start) || !enter.isBefore(start.plusDays(disney.i("days").toLong()))) fail(2401, "入园日期不在可售范围内")
        return ok(obj("enter_date" to enter.toString(), "tickets" to disney.a("tickets")))
    }

    private fun cityNamed(r: Req) = s.cityByName(r["city_name"]) ?: fail(2301, "城市不存在")

    /** Landmarks and scenic spots of a city whose name or address holds the keywords; pages from 1, as the app asks. */
    fun poiSearch(r: Req): JsonElement {
        val city = cityNamed(r)
        val places = city.objs("landmarks") + s.data.objs("scenics").filter { it.s("city_code") == city.s("code") }
        return ok(places.filter { it.s("name").contains(r["keywords"]) || it.s("address").contains(r["keywords"]) }
                .page(r.page - 1).map { it.pick("name", "address", "lat", "lng") })
    }

    /** Hotels whose name, address or area holds the keywords, in the city when local is 1; pages from 1. */
    fun hotelSearch(r: Req): JsonElement {
        val city = cityNamed(r)
        val key = r["keywords"]
        return ok(s.hotels.filter { r.int("local", 1) != 1 || it.s("city_code") == city.s("code") }
                .filter { h -> listOf("name", "address", "region_name", "business_area").any { h.s(it).contains(key) } }
                .page(r.page - 1).map { h ->
                    h.pick("name", "address", "brand", "region_name", "lat", "lng").also {
                        it["hotel_code"] = h.s("code")
                        it["city_name"] = s.city(h.s("city_code"))?.s("name") ?: ""
                    }
                })
    }
}
