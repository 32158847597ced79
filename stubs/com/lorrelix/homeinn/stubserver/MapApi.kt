/*
 * Stand-in for the app's server (see StubServer): MapAPIService, hotel coordinates and the shops
 * near a point.
 */
package com.lorrelix.homeinn.stubserver

import com.google.gson.JsonElement

class MapApi(private val s: Store) {
    fun coordinate(r: Req): JsonElement {
        r.need("hotel_code")
        return ok(s.hotel(r["hotel_code"]).pick("code", "name", "address", "lat", "lng").also { it["hotel_code"] = r["hotel_code"] })
    }

    /** Shops within 10 km of lat/lng, nearest first, ten a page. */
    fun nearby(r: Req): JsonElement {
        r.need("lat", "lng")
        val lat = r["lat"].toDoubleOrNull() ?: fail(1001, "位置不正确")
        val lng = r["lng"].toDoubleOrNull() ?: fail(1001, "位置不正确")
        return ok(s.data.objs("shops")
                .map { it to s.distanceKm(lat, lng, it.d("lat"), it.d("lng")) }
                .filter { it.second <= 10.0 }
                .sortedBy { it.second }
                .page(r.page)
                .map { (shop, km) -> shop.view().also { it["distance"] = if (km < 1) "${(km * 1000).toInt()}m" else String.format("%.1fkm", km) } })
    }
}
