/*
 * Stand-in for the app's server (see StubServer): EventAPIService, the events (Banner2).
 */
package com.lorrelix.homeinn.stubserver

import com.google.gson.JsonElement

class EventApi(private val s: Store) {
    /** Events running today, newest first. */
    fun list(r: Req): JsonElement = ok(s.data.objs("events")
            .filter { e -> s.date(e.s("start_date"))?.let { !s.today.isBefore(it) } == true && s.date(e.s("end_date"))?.let { !s.today.isAfter(it) } == true }
            .sortedByDescending { it.s("start_date") }
            .map { it.view() })

    fun detail(r: Req): JsonElement =
            ok(s.data.objs("events").firstOrNull { it.s("code") == r.vars[0] }?.view() ?: fail(2101, "活动不存在"))
}
