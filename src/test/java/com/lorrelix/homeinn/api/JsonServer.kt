package com.lorrelix.homeinn.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * A JDK HTTP server on a free loopback port that answers each request with the JSON that answer
 * gives for it; while it runs, homeinn.server.url points ServiceFactory at it.
 */
class JsonServer(private val answer: (HttpExchange) -> String) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    fun start() {
        server.createContext("/") { exchange ->
            val body = answer(exchange).toByteArray()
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
}
