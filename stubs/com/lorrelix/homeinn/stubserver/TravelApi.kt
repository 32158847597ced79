/*
 * Stand-in for the app's server (see StubServer): TravelAPIService and the trip calls of the
 * other services, the member's trip (hotel stays, trains, flights, guide days), travel guides,
 * scenic spots, stations and weather.
 */
package com.lorrelix.homeinn.stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.LocalDate

class TravelApi(private val s: Store) {

    private fun schedules(m: JsonObject) = m.objs("schedules")

    /** The trip entry with this id, or the stay entry of this order number. */
    private fun findSchedule(m: JsonObject, id: String) = schedules(m).firstOrNull { it.s("id") == id || it.s("_order") == id }

    private fun schedule(m: JsonObject, id: String) = findSchedule(m, id) ?: fail(3008, "行程不存在")

    private fun label(day: LocalDate) = "${day.monthValue}月${day.dayOfMonth}日"

    /** A hotel stay as HotelTravel, from its order. */
    private fun hotelTravel(m: JsonObject, code: String): JsonObject {
        val o = s.order(m, code)
        val v = s.orderView(o)
        val h = s.hotel(o.s("hotel_code"))
        val level = s.levelOf(m.i("account_level"))
        val inHouse = o.s("order_status") == "I"
        return v.pick("total_price", "order_code", "amount", "hotel_name", "hotel_code", "room_name", "start_date", "end_date", "flag",
                "order_status", "room_codes", "service_status", "lat", "lng", "address").also {
            it["trip_date"] = o.s("start_date")
            it["date"] = o.s("start_date")
            it["city_code"] = h.s("city_code")
            it["city_name"] = s.city(h.s("city_code"))?.s("name") ?: ""
            it["formated_time"] = "${o.s("start_date")} 14:00后入住"
            it["rights"] = obj("name" to level.s("name"), "breakfast" to level.s("breakfast"), "check_out_time" to level.s("check_out_time"),
                    "score_speed" to level.s("score_speed"))
            it["room_control"] = obj("code" to "RC", "name" to "客房控制", "icon" to "${s.base}img/room_control.png", "redirect_type" to "oauth2",
                    "android_url" to "${s.base}h5/service/room", "message" to "",
                    "url" to (if (inHouse) obj("android_url" to "${s.base}h5/service/room", "redirect_type" to "oauth2") else null))
            it["show_room_control"] = inHouse
            it["check_out"] = if (inHouse) obj("android_url" to "${s.base}h5/checkout/${o.s("order_code")}", "redirect_type" to "oauth2") else null
        }
    }

    /** One trip entry as the trip list shows it: weather near the day, the stop, and tips for its city. */
    private fun entry(m: JsonObject, e: JsonObject): JsonObject {
        val day = s.date(e.s("trip_date")) ?: s.today
        val bj = if (e.s("kind") == "hotel") hotelTravel(m, e.s("_order")) else e.o("bj").deepCopy()
        val city = bj.s("city_code")
        val near = !day.isBefore(s.today) && day.isBefore(s.today.plusDays(3))
        val guide = s.data.objs("guides").firstOrNull { it.s("city_code") == city }
        return obj("id" to e.s("id"), "kind" to e.s("kind"), "trip_date" to e.s("trip_date"), "formated_trip_date" to label(day),
                "weather" to (if (near && s.city(city) != null) s.weather(city, day) else JsonObject()), "bj" to bj,
                "services" to (if (e.s("kind") == "hotel") s.data.a("travel_services") else emptyList<Any>()),
                "rec_scenics" to (if (e.s("kind") == "agenda") JsonObject() else obj("title" to "周边景点",
                        "scenics" to s.data.objs("scenics").filter { it.s("city_code") == city }.map { scenicItem(it) })),
                "rec_strategy" to (if (e.s("kind") == "agenda" || guide == null) JsonObject() else strategy(guide)))
    }

    private fun strategy(g: JsonObject) = g.pick("id", "name", "desp", "image", "days", "created_at")
    private fun scenicItem(sc: JsonObject) = sc.pick("id", "name", "desp", "score", "lat", "lng", "address", "open_time", "comment_count", "comment_url", "avatar", "traffic")

    /** The member's trip from today on, by date, five entries a page, with the guides of a city. */
    fun trips(r: Req): JsonElement {
        val m = s.member(r)
        val city = s.city(r["city_code"])
        val guide = s.data.objs("guides").firstOrNull { it.s("city_code") == r["city_code"] }
        val list = schedules(m).filter { it.s("trip_date") >= s.today.toString() }.sortedBy { it.s("trip_date") }
        return ok(obj("schedules" to list.page(r.page, 5).map { entry(m, it) }, "services" to s.data.a("travel_services"),
                "strategy_enter" to (if (city == null) JsonObject() else obj("city_code" to city.s("code"), "name" to city.s("name"),
                        "image" to (guide?.s("image") ?: city.s("image")), "title" to "${city.s("name")}旅行攻略"))))
    }

    /** On when the trip has something today or tomorrow. */
    fun notification(r: Req): JsonElement {
        val days = setOf(s.today.toString(), s.today.plusDays(1).toString())
        return ok(obj("notification" to schedules(s.member(r)).any { it.s("trip_date") in days }))
    }

    /** Adds one of the member's stays (by order number) to the trip. */
    fun addOrder(r: Req): JsonElement {
        val m = s.member(r)
        r.need("room_code")
        val o = s.order(m, r["room_code"])
        if (o.s("order_status") !in Store.HOLDING) fail(3005, "该订单不能加入行程")
        if (schedules(m).any { it.s("_order") == o.s("order_code") }) fail(3006, "该订单已在行程中")
        m.a("schedules").add(obj("id" to s.nextId("T"), "kind" to "hotel", "trip_date" to o.s("start_date"), "_order" to o.s("order_code")))
        return ok(null, "已加入行程")
    }

    /** kind 1: a guide's days (answers the hotels to stay each night); 2: a train; 3: a flight. */
    fun addSchedule(r: Req): JsonElement {
        val m = s.member(r)
        val day = s.date(r["trip_date"])?.takeIf { !it.isBefore(s.today) } ?: fail(3401, "出行日期不正确")
        when (r.int("kind")) {
            1 -> {
                r.need("strategy_id")
                val g = guide(r["strategy_id"])
                val days = g.objs("agendas").mapIndexed { i, a ->
                    val date = day.plusDays(i.toLong())
                    m.a("schedules").add(obj("id" to s.nextId("T"), "kind" to "agenda", "trip_date" to date.toString(),
                            "bj" to obj("city_code" to g.s("city_code"), "id" to a.s("id"), "name" to a.s("name"), "desp" to g.s("name"), "image" to a.s("image"))))
                    obj("date" to date.toString(), "hotels" to a.strs("rec_hotels").map { code ->
                        val h = s.hotel(code)
                        obj("agenda_id" to a.i("id"), "id" to a.i("id"), "price" to s.hotelItem(h, date, date.plusDays(1), m.i("account_level")).i("price"),
                                "code" to code, "name" to h.s("name"), "reason" to h.s("desp"), "photo" to (h.strs("photos").firstOrNull() ?: ""))
                    })
                }
                return ok(obj("id" to g.i("id"), "kind" to "1", "rec_hotels" to days), "已加入行程")
            }
            2, 3 -> {
                r.need("title", "start_time", "end_time", "departure_station", "destination_station", "city_code")
                val kind = if (r.int("kind") == 2) "train" else "plane"
                if (schedules(m).any { it.s("kind") == kind && it.s("trip_date") == day.toString() && it.o("bj").s("title") == r["title"] }) fail(3007, "该行程已添加")
                val id = s.nextId("T")
                m.a("schedules").add(obj("id" to id, "kind" to kind, "trip_date" to day.toString(), "bj" to obj("title" to r["title"],
                        "start_time" to r["start_time"], "end_time" to r["end_time"], "departure_station" to r["departure_station"],
                        "destination_station" to r["destination_station"], "duration" to r["duration"], "city_code" to r["city_code"])))
                return ok(obj("id" to id), "已加入行程")
            }
            else -> fail(1001, "行程类型不正确")
        }
    }

    fun deleteSchedule(r: Req): JsonElement {
        val m = s.member(r)
        val e = schedule(m, r.vars[0])
        m.a("schedules").remove(e)
        return ok(null, "删除成功")
    }

    private fun services() = listOf(obj("title" to "出行服务", "data" to s.data.a("travel_services")))

    /** A train or flight of the trip (Schedule). */
    fun schedule(r: Req): JsonElement {
        val m = s.member(r)
        val e = schedule(m, r.vars[0])
        if (e.s("kind") == "hotel") fail(3008, "行程不存在")
        return ok(obj("schedule" to obj("id" to e.s("id"), "trip_date" to e.s("trip_date"), "kind" to e.s("kind"),
                "formated_trip_date" to label(s.date(e.s("trip_date")) ?: s.today), "bj" to e.o("bj")), "services" to services()))
    }

    /** A stay (HotelTravel) by its order number: one of the trip's, or else one of the member's orders. */
    fun scheduleOrder(r: Req): JsonElement {
        val m = s.member(r)
        val e = findSchedule(m, r.vars[0])
        if (e != null && e.s("kind") != "hotel") fail(3008, "行程不存在")
        return ok(obj("schedule" to hotelTravel(m, e?.s("_order") ?: r.vars[0]), "services" to services()))
    }

    /** Today's weather in a city and the next three days. */
    fun weather(r: Req): JsonElement = ok(obj("weather" to s.weather(r.vars[0], s.today),
            "weathers" to (0L..2L).map { s.weather(r.vars[0], s.today.plusDays(it)) }))

    private fun guide(id: String) = s.data.objs("guides").firstOrNull { it.s("id") == id } ?: fail(3501, "攻略不存在")

    private fun cityItem(c: JsonObject) = c.pick("name", "pinyin", "code", "image")

    fun guides(r: Req): JsonElement {
        val city = s.city(r["city_code"]) ?: fail(2301, "城市不存在")
        return ok(obj("name" to city.s("name"), "image" to city.s("image"),
                "strategies" to s.data.objs("guides").filter { it.s("city_code") == city.s("code") }.page(r.page).map { strategy(it) }))
    }

    private fun recHotels(a: JsonObject) = a.strs("rec_hotels").map { code ->
        val h = s.hotel(code)
        obj("agenda_id" to a.i("id"), "id" to a.i("id"), "code" to code, "name" to h.s("name"), "reason" to h.s("desp"),
                "price" to s.hotelItem(h, s.today, s.today.plusDays(1), 0).s("price"), "photo" to (h.strs("photos").firstOrNull() ?: ""))
    }

    /** A guide with its days (Tour). */
    fun guide(r: Req): JsonElement {
        val g = guide(r.vars[0])
        return ok(g.pick("days", "id", "scenics_num", "name", "desp", "image", "created_at").also {
            it["agendas"] = g.objs("agendas").map { a -> obj("id" to a.i("id"), "name" to a.s("name"), "data" to a.a("data"), "rec_hotels" to recHotels(a)) }
        })
    }

    /** One day of a guide (AgendasDetail). */
    fun agenda(r: Req): JsonElement {
        val (g, a) = s.data.objs("guides").flatMap { g -> g.objs("agendas").map { g to it } }.firstOrNull { it.second.s("id") == r.vars[0] }
                ?: fail(3502, "行程不存在")
        return ok(obj("id" to a.s("id"), "name" to g.s("name"), "image" to a.s("image"), "agend_name" to a.s("name"), "created_at" to g.s("created_at"),
                "content" to a.a("data"), "rec_hotels" to recHotels(a)))
    }

    fun guideCities(r: Req): JsonElement {
        val codes = s.data.objs("guides").map { it.s("city_code") }.toSet()
        return ok(s.cities.filter { it.s("code") in codes }.page(r.page).map { cityItem(it) })
    }

    /** Stations (kind 0) or airports (kind 1), with their list version. */
    fun stations(r: Req): JsonElement {
        val kind = r["kind"]
        return ok(obj("version" to s.data.o("station_version").s(kind),
                "codes" to s.data.objs("stations").filter { it.s("kind") == kind }.map {
                    it.pick("name", "pinyin", "abbr", "code", "kind").also { c -> c["version"] = s.data.o("station_version").s(kind) }
                }))
    }

    /** Trains (kind 0) or flights (kind 1) between two stations on a day, with the arrival city. */
    fun searchTrips(r: Req): JsonElement {
        s.member(r)
        r.need("from_station", "to_station", "date")
        s.date(r["date"])?.takeIf { !it.isBefore(s.today) } ?: fail(3401, "出行日期不正确")
        val stations = s.data.objs("stations").associateBy { it.s("code") }
        val trips = s.data.objs("trips").filter { it.s("kind") == r["kind"] && it.s("from") == r["from_station"] && it.s("to") == r["to_station"] }
        return ok(obj("city" to (stations[r["to_station"]]?.s("city_code") ?: ""),
                "trips" to trips.page(r.page).map {
                    obj("code" to it.s("code"), "start_time" to it.s("start_time"), "arrive_time" to it.s("arrive_time"), "run_time" to it.s("run_time"),
                            "start_station" to stations[it.s("from")]?.s("name"), "end_station" to stations[it.s("to")]?.s("name"))
                }))
    }

    fun scenicCities(r: Req): JsonElement {
        val codes = s.data.objs("scenics").map { it.s("city_code") }.toSet()
        return ok(s.cities.filter { it.s("code") in codes }.page(r.page).map { cityItem(it) })
    }

    /** A city's scenic spots, best first, ten a page, with the way into its guides. */
    fun scenics(r: Req): JsonElement {
        val city = s.city(r["city_code"]) ?: fail(2301, "城市不存在")
        val guide = s.data.objs("guides").firstOrNull { it.s("city_code") == city.s("code") }
        return ok(obj("title" to "${city.s("name")}热门景点",
                "scenics" to s.data.objs("scenics").filter { it.s("city_code") == city.s("code") }.sortedByDescending { it.i("comment_count") }
                        .page(r.page).map { scenicItem(it) },
                "strategy_enter" to (guide?.let { obj("image" to it.s("image"), "name" to city.s("name"), "title" to it.s("name"), "city_code" to city.s("code")) }
                        ?: JsonObject())))
    }

    /** A scenic spot with its photos and the hotels of its city, nearest first. */
    fun scenic(r: Req): JsonElement {
        val sc = s.data.objs("scenics").firstOrNull { it.s("id") == r.vars[0] } ?: fail(3503, "景点不存在")
        return ok(obj("scenic" to scenicItem(sc).also { it["images"] = sc.a("images") },
                "rec_hotels" to s.hotels.filter { it.s("city_code") == sc.s("city_code") }
                        .sortedBy { s.distanceKm(sc.d("lat"), sc.d("lng"), it.d("lat"), it.d("lng")) }
                        .map { s.hotelItem(it, s.today, s.today.plusDays(1), 0) }))
    }
}
