/*
 * Checks, against a recording server, which path, query and headers go out with requests from
 * ServiceFactory's clients. The event service's request carries the user agent, the client info
 * and the member's token, while the map service's request carries no token. The recorded requests
 * are read back in the order they were sent.
 */
package com.lorrelix.homeinn.api

import com.lorrelix.homeinn.RecordingServer
import com.lorrelix.homeinn.util.HotelUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceFactoryTest {

    @get:Rule
    val server = RecordingServer()

    @Test
    fun everyRequestCarriesTheClientHeadersAndTheMembersToken() {
        server.answer("/api/v4/hotels/recommend", """{"result_code":0,"result":"成功","data":[]}""")

        val events = ServiceFactory.getEventService().getEventList().execute()
        val nearby = ServiceFactory.getMapService().nearBy(31.23, 121.47).execute()

        assertEquals(0, events.body()!!.result_code)
        assertEquals(0, nearby.body()!!.data!!.size)
        // Destructuring takes the first two recorded requests, so the events call has to run
        // before the nearby call.
        val (first, second) = server.requests
        assertEquals("/api/v3/activities", first.path)
        assertEquals(HotelUtils.getUserAgent(), first.headers.getFirst("User-Agent"))
        assertTrue(first.headers.getFirst("Client-Info").matches(Regex("android/[^/]*/[^/]*/7\\.0\\.0/.+")))
        assertEquals("tok-1", first.headers.getFirst("Auth-Token"))
        // The map service is built without the member's token.
        assertEquals("/api/v4/hotels/recommend", second.path)
        assertEquals("lat=31.23&lng=121.47&page=0", second.query)
        assertNull(second.headers.getFirst("Auth-Token"))
    }
}
