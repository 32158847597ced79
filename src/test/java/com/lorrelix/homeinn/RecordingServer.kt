package com.lorrelix.homeinn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrelix.homeinn.model.MemberInfo
import com.lorrelix.homeinn.util.AppPreferences
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration

/**
 * A server on this machine for the code under test, ServiceFactory pointed at it and, unless told
 * otherwise, a member signed in: answers each path with the JSON given for it (the next of several,
 * then the last one) and records every request's path, query, headers and form.
 */
class RecordingServer(private val signIn: Boolean = true) : ExternalResource() {
    class Request(val path: String, val query: String?, val headers: Headers, val form: Map<String, String>)

    val requests = ArrayList<Request>()
    private val answers = HashMap<String, ArrayList<String>>()
    private val statuses = HashMap<String, Int>()
    private lateinit var server: HttpServer

    override fun before() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val path = exchange.requestURI.path
            synchronized(requests) { requests.add(Request(path, exchange.requestURI.query, exchange.requestHeaders, parse(body))) }
            val json = synchronized(answers) { answers[path]?.let { if (it.size > 1) it.removeAt(0) else it[0] } }
                    ?: """{"result_code":0,"result":"成功"}"""
            val bytes = json.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(synchronized(answers) { statuses[path] } ?: 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("homeinn.server.url", "http://127.0.0.1:${server.address.port}/")
        if (signIn) AppPreferences.setUserData(MemberInfo().apply { auth_token = "tok-1" })
    }

    override fun after() {
        System.clearProperty("homeinn.server.url")
        server.stop(0)
    }

    /** Answers path with these bodies in turn, the last one from then on. */
    fun answer(path: String, vararg json: String) {
        synchronized(answers) { answers[path] = arrayListOf(*json) }
    }

    /** Answers path with this HTTP status from now on. */
    fun status(path: String, code: Int) {
        synchronized(answers) { statuses[path] = code }
    }

    fun posted(path: String) = synchronized(requests) { requests.filter { it.path == path } }

    fun waitFor(cond: () -> Boolean) = com.lorrelix.homeinn.waitFor(cond)

    private fun parse(body: String): Map<String, String> =
            body.split('&').filter { it.contains('=') }.associate {
                val (k, v) = it.split('=', limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
}

/**
 * Runs the main looper a frame at a time until cond holds, while a server's answers arrive on
 * OkHttp's threads.
 */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(10)
    }
}

/** The text of the message the latest dialog shows, if it is a ToastDialog. */
fun toastText(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(com.lorrelix.homeinn.base.R.id.toast_content)?.text?.toString()

/** Every view under root with this id, in layout order (the rows of a list). */
fun findAll(root: View, id: Int): List<View> {
    val found = ArrayList<View>()
    if (root.id == id) found.add(root)
    if (root is ViewGroup) for (i in 0 until root.childCount) found.addAll(findAll(root.getChildAt(i), id))
    return found
}
