package com.lorrelix.homeinn

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * A server on this machine that ServiceFactory is pointed at: it answers each request with the
 * next of the given bodies and keeps each request's path and decoded form fields.
 */
class LocalServer(vararg answers: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val bodies = ArrayDeque(answers.toList())
    val requests = ArrayList<Pair<String, Map<String, String>>>()

    init {
        server.createContext("/") { exchange ->
            val form = exchange.requestBody.bufferedReader().readText().split('&').filter { it.contains('=') }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            synchronized(requests) { requests.add(exchange.requestURI.path to form) }
            val body = synchronized(bodies) { bodies.removeFirst() }.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("homeinn.server.url", "http://127.0.0.1:${server.address.port}/")
    }

    fun stop() {
        System.clearProperty("homeinn.server.url")
        server.stop(0)
    }

    companion object {
        /** Runs the main looper until the condition holds (a Retrofit callback has come back). */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 5000
            while (!condition() && System.currentTimeMillis() < end) {
                Thread.sleep(10)
                ShadowLooper.idleMainLooper()
            }
            assertTrue(condition())
        }
    }
}
