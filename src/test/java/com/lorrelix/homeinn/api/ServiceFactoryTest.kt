package com.lorrelix.homeinn.api

import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.util.AppPreferences
import com.lorrelix.homeinn.util.HotelUtils
import com.sun.net.httpserver.Headers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceFactoryTest {

    private val requests = ArrayList<Pair<String, Headers>>()
    private val server = JsonServer { exchange ->
        requests.add(exchange.requestURI.toString() to exchange.requestHeaders)
        """{"result_code":0,"result":"成功","data":[]}"""
    }

    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun everyRequestCarriesTheClientHeadersAndTheMembersToken() {
        AppPreferences.setUserData(MemberInfo().apply { auth_token = "tok-1" })

        val events = ServiceFactory.getEventService().getEventList().execute()
        val nearby = ServiceFactory.getMapService().nearBy(31.23, 121.47).execute()

        assertEquals(0, events.body()!!.result_code)
        assertEquals(0, nearby.body()!!.data!!.size)
        val (path, headers) = requests[0]
        assertEquals("/api/v3/activities", path)
        assertEquals(HotelUtils.getUserAgent(), headers.getFirst("User-Agent"))
        assertTrue(headers.getFirst("Client-Info").matches(Regex("android/[^/]*/[^/]*/7\\.0\\.0/.+")))
        assertEquals("tok-1", headers.getFirst("Auth-Token"))
        // The map service is built without the member's token.
        assertEquals("/api/v4/hotels/recommend?lat=31.23&lng=121.47&page=0", requests[1].first)
        assertNull(requests[1].second.getFirst("Auth-Token"))
    }
}
