/*
 * Stand-in for the app's server (see StubServer): InitAPIService, the catalogue the app syncs at
 * start (cities, brands, filters, home configuration, festivals, landing page) and the home page.
 */
package com.lorrelix.homeinn.stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject

class InitApi(private val s: Store) {
    private val versions get() = s.data.o("versions")

    /** Update info when the app's version is older than the latest, else a non-zero code saying it is the latest. */
    fun version(r: Req): JsonElement {
        val app = s.data.o("app")
        val current = r.int("version")
        if (current >= app.i("version")) fail(1101, "已是最新版本")
        return ok(obj("is_must" to (current < app.i("min_version")), "url" to app.s("url"), "desc" to app.s("desc")))
    }

    private fun citiesWith(key: String) = s.hotels.filter { it.a(key).size() > 0 }.map { it.s("city_code") }.distinct().map { obj("code" to it) }

    fun hourCities(r: Req): JsonElement = ok(citiesWith("hour_rooms"))
    fun limitCities(r: Req): JsonElement = ok(citiesWith("limit_rooms"))

    private fun city2(c: JsonObject) = c.pick("code", "name", "pinyin", "is_hot", "type", "gaode_lat", "gaode_lng")

    /** The city list, or no data when the app already holds this version. */
    fun cities(r: Req): JsonElement =
            if (r["version"] == versions.s("cities")) ok(null, "已是最新")
            else ok(obj("version" to versions.s("cities"), "cities" to s.cities.map { city2(it) }))

    /** The served city named by the map (or the nearest one within 50 km), with its greeting. */
    fun location(r: Req): JsonElement {
        val lat = r["lat"].toDoubleOrNull()
        val lng = r["lng"].toDoubleOrNull()
        val city = s.cityByName(r["city"]) ?: s.cityByName(r["province"])
                ?: if (lat == null || lng == null) null
                else s.cities.minByOrNull { s.distanceKm(lat, lng, it.d("gaode_lat"), it.d("gaode_lng")) }
                        ?.takeIf { s.distanceKm(lat, lng, it.d("gaode_lat"), it.d("gaode_lng")) <= 50 }
        city ?: fail(1002, "当前城市暂未开通服务")
        return ok(obj("code" to city.s("code"), "greeting" to city.s("greeting"), "image" to city.s("image")))
    }

    private fun brandList() = s.data.o("brands").objs("groups").flatMap { it.objs("brands") }

    fun brandCities(r: Req): JsonElement {
        r.need("brand")
        brandList().firstOrNull { it.s("code") == r["brand"] } ?: fail(2201, "品牌不存在")
        return ok(s.hotels.filter { it.s("brand") == r["brand"] }.map { it.s("city_code") }.distinct().map { obj("code" to it) })
    }

    /** Regions (of the city's hotels), subway lines and landmarks of a city. */
    fun area(r: Req): JsonElement {
        val city = s.city(r.vars[0]) ?: fail(2301, "城市不存在")
        return ok(obj("regions" to s.hotels.filter { it.s("city_code") == city.s("code") }.map { it.s("region_name") }.distinct().map { obj("name" to it) },
                "subways" to city.strs("subways").map { obj("name" to it) },
                "landmarks" to city.objs("landmarks").map { obj("name" to it.s("name")) }))
    }

    private fun activeEvents(cityCode: String) = s.data.objs("events").filter { e ->
        e.s("city_codes").split(",").contains(cityCode) &&
                s.date(e.s("start_date"))?.let { !s.today.isBefore(it) } == true && s.date(e.s("end_date"))?.let { !s.today.isAfter(it) } == true
    }

    /** The home page of a city: the member's next stay, a guide, a scenic spot, an event and the city's brands. */
    fun cityHome(r: Req): JsonElement {
        val cityCode = r["city_code"]
        val home = s.data.o("home")
        val m = s.memberOrNull(r)
        val next = s.orders.filter { m != null && it.s("_member") == m.s("code") && !it.b("_deleted") && it.s("order_status") in Store.HOLDING && it.s("end_date") >= s.today.toString() }
                .minByOrNull { it.s("start_date") }
        val order = next?.let { o ->
            val v = s.orderView(o)
            v.pick("room_codes", "lat", "lng", "score", "total_price", "order_code", "hotel_name", "room_name", "tel", "address",
                    "start_date", "end_date", "order_status", "service_status", "amount", "flag").also {
                it["city_name"] = s.city(s.hotel(o.s("hotel_code")).s("city_code"))?.s("name") ?: ""
                it["date"] = o.s("start_date")
                it["is_external"] = false
                it["select_tip"] = if (v.s("service_status") == "S") "可在线选房" else ""
            }
        } ?: JsonObject()
        val guide = s.data.objs("guides").firstOrNull { it.s("city_code") == cityCode }
        val spot = s.data.objs("scenics").firstOrNull { it.s("city_code") == cityCode }
        val event = activeEvents(cityCode).maxByOrNull { it.s("start_date") }
        val brandCodes = s.hotels.filter { it.s("city_code") == cityCode }.map { it.s("brand") }.toSet()
        return ok(obj("order" to order,
                "strategy" to (guide?.let { obj("id" to it.s("id"), "code" to it.s("id"), "name" to it.s("name"), "title" to it.s("name"),
                        "desc" to it.s("desp"), "image" to it.s("image"), "redirect_type" to "native") } ?: JsonObject()),
                "recommended_services" to home.a("recommended_services"),
                "spot" to (spot?.let { obj("id" to it.s("id"), "code" to it.s("city_code"), "name" to it.s("name"), "desc" to it.s("desp"), "image" to it.s("avatar")) } ?: JsonObject()),
                "wellness_centers" to home.a("wellness_centers"),
                "rec_act" to (event?.let { obj("id" to it.s("code"), "code" to it.s("code"), "name" to it.s("title"), "title" to it.s("title"), "image" to it.s("image"),
                        "android_url" to it.s("android_url"), "redirect_type" to it.s("redirect_type")) } ?: JsonObject()),
                "recommended_activity" to (event?.let { obj("code" to it.s("code"), "name" to it.s("title"), "image" to it.s("new_photo"),
                        "android_url" to it.s("android_url"), "redirect_type" to it.s("redirect_type")) } ?: JsonObject()),
                "recommended_brands" to brandList().filter { it.s("code") in brandCodes },
                "festival_pic" to home.o("festival_pic")))
    }

    fun homeConfig(r: Req): JsonElement {
        val home = s.data.o("home")
        return if (r["version"] == home.s("version")) ok(null, "已是最新")
        else ok(home.pick("version", "services", "reconmended_sites"))
    }

    /** Promotions running today, public ("home") or for one of the member's splash codes. */
    fun splashes(r: Req): JsonElement {
        val codes = r["code"].split(",").map { it.trim() }.toSet() + "home"
        return ok(s.data.objs("promotions").filter { p ->
            p.s("code") in codes && s.date(p.s("open_date"))?.let { !s.today.isBefore(it) } == true && s.date(p.s("close_date"))?.let { !s.today.isAfter(it) } == true
        }.sortedByDescending { it.s("open_date") })
    }

    fun brands(r: Req): JsonElement {
        val brands = s.data.o("brands")
        return ok(obj("version" to brands.s("version"), "brands_data" to brands.a("groups")))
    }

    fun brandDetail(r: Req): JsonElement {
        val brand = brandList().firstOrNull { it.s("id") == r.vars[0] || it.s("code") == r.vars[0] } ?: fail(2201, "品牌不存在")
        val feature = s.data.o("brand_features").o(brand.s("id"))
        return ok(obj("code" to brand.s("code"), "icon" to feature.s("icon"), "traits" to feature.a("traits")))
    }

    /** Read whole (no envelope class): filters, the hotel service tags and their version. */
    fun filters(r: Req): JsonElement {
        val f = s.data.o("filters")
        return obj("result_code" to 0, "result" to "成功", "data" to obj("version" to versions.s("filters"),
                "activity" to f.a("activity"), "default_services" to f.a("default_services"), "city_services" to f.o("city_services")))
    }

    fun festivals(r: Req): JsonElement =
            if (r["version"] == versions.s("festivals")) ok(null, "已是最新")
            else ok(obj("version" to versions.s("festivals"), "festivals" to s.data.a("festivals")))

    /** Records where an install came from. */
    fun lander(r: Req): JsonElement {
        r.need("udid")
        val installs = s.data.a("_installs")
        if (installs.none { it.asJsonObject.s("udid") == r["udid"] }) installs.add(obj("udid" to r["udid"], "source" to r["source"]))
        return ok()
    }

    /** Read whole (LandingResponse): the landing page, or none when the app holds this version. */
    fun landing(r: Req): JsonElement {
        val landing = s.data.o("landing")
        return obj("result_code" to 0, "result" to "成功", "landing" to (if (r["version"] == landing.s("version")) null else landing))
    }

    fun services(r: Req): JsonElement = ok(s.data.a("services_config"))
}
