/*
 * Stand-in for the app's server, which cannot be had here. It answers every endpoint of the
 * Retrofit services in api/ on a free loopback port, from an in-memory store seeded from
 * data.json and changed by the calls; it also serves placeholder images and H5 pages. Sign-in,
 * SMS and the payment providers are not rebuilt: any non-empty (RSA-encrypted, so opaque)
 * password is taken for a known phone, only codes it issued itself are taken, and Alipay, WeChat
 * and UnionPay payments stay unpaid unless a test calls setThirdPartyPaid(true).
 */
package com.lorrelix.homeinn.stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

object StubServer {
    /** The setting ServiceFactory reads for every base URL. */
    const val URL_PROPERTY = "homeinn.server.url"

    private var server: HttpServer? = null
    /** The store and the routing table over it, swapped together by [start]. */
    @Volatile
    private var current: Pair<Store, List<Route>>? = null
    private val store get() = current?.first

    /**
     * Starts the server on a free loopback port, points [URL_PROPERTY] at it and returns its base
     * URL. Every call seeds a fresh store from data.json; while the server runs it keeps its port,
     * so a URL read earlier stays good.
     */
    @JvmStatic
    @Synchronized
    fun start(): String {
        val http = server ?: HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).also {
            it.createContext("/") { ex -> serve(ex) }
            it.start()
            server = it
        }
        val base = "http://127.0.0.1:${http.address.port}/"
        val s = Store(base)
        current = s to routes(s)
        System.setProperty(URL_PROPERTY, base)
        return base
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        current = null
        System.clearProperty(URL_PROPERTY)
    }

    /** A test's own call: Alipay, WeChat and UnionPay report paid from now on (and settle what is pending). */
    @JvmStatic
    fun setThirdPartyPaid(paid: Boolean) {
        store?.let { synchronized(it) { it.setThirdPartyPaid(paid) } }
    }

    /** The last code this server "sent by SMS" to [phone], or null. */
    @JvmStatic
    fun lastSmsCode(phone: String): String? = store?.let { synchronized(it) { it.lastCodes[phone] } }

    @JvmStatic
    fun main(args: Array<String>) {
        println(start())
    }

    private class Route(val method: String, path: String, val handle: (Req) -> JsonElement) {
        val parts = path.split("/")
        fun vars(segments: List<String>): List<String>? =
                if (segments.size != parts.size || parts.indices.any { parts[it] != "{}" && parts[it] != segments[it] }) null
                else parts.indices.filter { parts[it] == "{}" }.map { segments[it] }
    }

    private fun get(path: String, handle: (Req) -> JsonElement) = Route("GET", path, handle)
    private fun post(path: String, handle: (Req) -> JsonElement) = Route("POST", path, handle)

    /** The routing table: every endpoint of the services in api/, first match wins. */
    private fun routes(s: Store): List<Route> {
        val event = EventApi(s)
        val map = MapApi(s)
        val init = InitApi(s)
        val hotel = HotelApi(s)
        val order = OrderApi(s)
        val user = UserApi(s)
        val travel = TravelApi(s)
        val union = UnionApi(s)
        return listOf(
                // EventAPIService
                get("api/v3/activities", event::list),
                get("api/v4/activities/{}", event::detail),
                // MapAPIService
                get("api/v3/hotels/coordinate", map::coordinate),
                get("api/v4/hotels/recommend", map::nearby),
                // InitAPIService
                get("api/update/v1", init::version),
                get("api/hours/cities", init::hourCities),
                get("api/limit/cities", init::limitCities),
                get("api/v3/cities", init::cities),
                get("api/v3/cities/location_city", init::location),
                get("api/v3/cities/brand", init::brandCities),
                get("api/v3/cities/{}", init::area),
                get("api/v5/indexs", init::cityHome),
                get("api/v5/index_configs", init::homeConfig),
                get("api/v2/splashes", init::splashes),
                get("api/v5/brands", init::brands),
                get("api/v5/brands/{}", init::brandDetail),
                get("api/v5/configs/filter", init::filters),
                get("api/festivals_v2", init::festivals),
                post("api/download_origin", init::lander),
                get("api/landing", init::landing),
                get("api/v4/configs/service_v3", init::services),
                get("api/v5/schedules", travel::trips),
                get("api/v5/trips/notification", travel::notification),
                // HotelAPIService
                get("api/v6/hotels", hotel::list),
                get("api/v5/hotels/{}", hotel::info),
                get("api/v5/daily_prices", hotel::dailyPrices),
                post("api/v4/select_room", hotel::selectRooms),
                get("api/v3/rooms/detail_info", hotel::roomDetail),
                get("api/v5/select_room", hotel::roomsToSelect),
                get("api/v5/rooms", hotel::rooms),
                get("api/v3/comments", hotel::comments),
                get("api/v5/select/show", hotel::selfService),
                get("api/hours/hotels", hotel::hourHotels),
                get("api/hours/hotels/{}/room_type_v3", hotel::hourRooms),
                get("api/limit/hotels", hotel::limitHotels),
                get("api/limit/hotels/{}/room_type_v2", hotel::limitRooms),
                get("api/v4/disney_orders/entry", hotel::disneyEntry),
                get("api/v4/disney_orders", hotel::disneyTickets),
                get("api/v6/pois/search", hotel::poiSearch),
                get("api/v6/hotels/search", hotel::hotelSearch),
                // OrderAPIService
                get("api/v5/orders/youxuan_orders", order::youxuanOrders),
                get("api/v5/orders/score_orders", order::scoreOrders),
                get("api/v5/orders/{}", order::detail),
                get("api/v6/orders", order::list),
                post("api/v5/orders/cancel", order::cancel),
                post("api/v3/orders/logic_delete", order::delete),
                post("api/v5/orders", order::create),
                post("api/v4/yx_orders", order::addProducts),
                post("api/v5/ali_credit", order::aliCredit),
                post("api/v4/ali_credit/valid", order::aliCreditCheck),
                post("api/v5/balance_pay", order::walletPay),
                post("api/v5/weixin/sign", order::wechatSign),
                post("api/v5/alipay/sign", order::alipaySign),
                post("api/v5/trips/add_order", travel::addOrder),
                get("api/v4/scenics/products", order::scenicProducts),
                get("api/v4/scenics/product_info", order::scenicTickets),
                get("api/v4/scenics/goods_info", order::scenicGoods),
                get("api/v4/giftcards/order_list", order::giftOrders),
                get("api/v4/giftcards/show_order", order::giftOrder),
                post("api/v4/invoices/{}/set_default", user::defaultInvoice),
                post("api/v3/users/score_code", user::scoreCode),
                get("api/v3/unipay/query_card_info", union::cards),
                // TravelAPIService
                get("api/v5/strategies", travel::guides),
                get("api/v5/strategies/{}", travel::guide),
                get("api/v5/agendas/{}", travel::agenda),
                post("api/v5/schedules/{}/delete", travel::deleteSchedule),
                get("api/v5/schedules/{}", travel::schedule),
                get("api/v5/schedule_orders/{}", travel::scheduleOrder),
                get("api/v5/weathers/{}", travel::weather),
                get("api/v5/strategy_cities", travel::guideCities),
                post("api/v5/schedules", travel::addSchedule),
                get("api/v5/trips/traffic_codes", travel::stations),
                get("api/v5/trips/search_trips", travel::searchTrips),
                get("api/v4/scenics/cities", travel::scenicCities),
                get("api/v4/scenics", travel::scenics),
                get("api/v4/scenics/{}", travel::scenic),
                // UnionAPIService
                get("api/v3/unipay/query_reduce", union::promo),
                post("api/v3/unipay/bind", union::bind),
                post("api/v5/unipay/open_card", union::openCard),
                post("api/v3/unipay/verify_card", union::verifyCard),
                post("api/v5/unipay", union::pay),
                post("api/v5/unipay/send_message", union::sendCode),
                // UserAPIService
                post("api/v2/user/sign_up_code", user::signupCode),
                post("api/v3/user/sms_login", user::codeLogin),
                post("api/v5/users/update_ctf_no", user::updateIdNumber),
                post("api/v3/user/sign_up", user::register),
                post("api/v4/user/sign_in", user::login),
                get("api/v3/user/sms_login_code", user::loginCode),
                get("api/v3/user/forget_password_code", user::resetCode),
                post("api/v3/user/forget_password", user::resetPassword),
                post("api/v3/user/change_password", user::changePassword),
                post("api/v2/user/check_phone", user::checkPhone),
                post("api/v2/user/verify_sms_code", user::checkResetCode),
                get("api/v2/change_phone/get_code", user::changePhoneCode),
                get("api/v2/change_phone/verify_user", user::verifyPassword),
                get("api/v2/change_phone/verify_old_phone", user::verifyOldPhone),
                post("api/v2/change_phone/new_phone", user::changePhone),
                get("api/v3/users/auth_code", user::authCode),
                get("api/v2/contacts", user::contacts),
                post("api/contact/new", user::addContact),
                post("api/v2/contacts/destroy", user::deleteContact),
                post("api/v3/unipay/delete", union::unbind),
                post("api/v3/wallets/new_express_msg", user::saveDelivery),
                get("api/v3/wallets/query_express_msg", user::delivery),
                get("api/v5/users/new_info", user::info),
                get("api/v5/users/other_info", user::info),
                get("api/v4/users/tags", user::tags),
                get("api/v4/users/query_point", user::pointLog),
                get("api/v4/users/carbon", user::carbonLog),
                get("api/v4/users/right_recs", user::rights),
                get("api/v4/users/shopping", user::shopping),
                post("api/v3/comments", user::comment),
                post("api/collection/new", user::addFavourite),
                post("api/collection/destroy", user::deleteFavourite),
                get("api/v4/favourites", user::favourites),
                get("api/v2/users/comments", user::stays),
                get("api/v4/yx_coupons", user::productCoupons),
                post("api/v2/alipay/wallet_recharge_sign", user::topUp),
                post("api/v2/activations", user::activate),
                get("api/v4/wallets/logs", user::bills),
                get("api/v4/users/messages", user::messages),
                get("api/v3/coupons", user::coupons),
                get("api/v4/feedbacks", user::feedbackTypes),
                post("api/v4/wallets/invoice", user::billInvoice),
                post("api/v4/feedbacks", user::feedback),
                get("api/v4/invoices", user::invoices),
                post("api/v4/invoices", user::addInvoice),
                post("api/v4/invoices/{}/update_info", user::updateInvoice),
                post("api/v4/invoices/{}/delete_info", user::deleteInvoice),
                post("api/v4/giftcards/verify_sms_code", order::giftVerify),
                post("api/v4/giftcards/sign", order::giftPay),
                get("api/v4/giftcards/use_list", order::giftUses),
                post("api/v4/giftcards/buy", order::giftBuy),
                post("api/v4/giftcards/recharge", order::giftRedeem),
                get("api/v5/users/popup", user::popup),
                get("api/v5/wallets/first_use", user::walletFirstUse),
                post("api/v5/wallets/open_password", user::setWalletPassword),
                post("api/v5/wallets/update_password", user::changeWalletPassword),
                get("api/v4/giftcards/decode", order::giftCards),
                get("api/v5/wallets/reset_sms_code", user::walletResetCode),
                get("api/v5/wallets/validate_reset_sms_code", user::checkWalletResetCode),
                post("api/v5/wallets/reset_password", user::resetWalletPassword),
                post("api/v4/giftcards/sms_code", order::giftCode),
                post("api/v4/giftcards/invoice", order::giftInvoice),
        )
    }

    /** H5 pages the app opens in its web view, at the paths it builds from the base URLs. */
    private val pages = listOf("h5/", "static/redirect/", "api/v4/static_pages/", "api/v3/coupons/rule",
            "users/v6_member_", "event/", "rujia")

    private fun serve(ex: HttpExchange) {
        try {
            val (s, routes) = current ?: return
            val path = ex.requestURI.rawPath.split("/").filter { it.isNotEmpty() }.map { decode(it) }
            val joined = path.joinToString("/")
            when {
                ex.requestMethod == "GET" && joined.startsWith("img/") -> send(ex, 200, "image/png", image(joined))
                ex.requestMethod == "GET" && pages.any { joined.startsWith(it) } ->
                    send(ex, 200, "text/html; charset=utf-8", page(joined).toByteArray())
                else -> {
                    val route = routes.firstOrNull { it.method == ex.requestMethod && it.vars(path) != null }
                    val (status, reply) = if (route == null) 404 to obj("result_code" to 404, "result" to "接口不存在")
                    else try {
                        200 to synchronized(s) { route.handle(request(ex, route.vars(path)!!)) }
                    } catch (e: ApiError) {
                        200 to obj("result_code" to e.code, "result" to e.message)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        500 to obj("result_code" to 500, "result" to e.toString())
                    }
                    send(ex, status, "application/json; charset=utf-8", gson.toJson(reply).toByteArray())
                }
            }
        } finally {
            ex.close()
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun parseForm(text: String?, into: MutableMap<String, String>) {
        text?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            val eq = it.indexOf('=')
            if (eq < 0) into[decode(it)] = "" else into[decode(it.substring(0, eq))] = decode(it.substring(eq + 1))
        }
    }

    private fun request(ex: HttpExchange, vars: List<String>): Req {
        val params = LinkedHashMap<String, String>()
        parseForm(ex.requestURI.rawQuery, params)
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        var body: JsonObject? = null
        if (ex.requestHeaders.getFirst("Content-Type")?.contains("json") == true && text.isNotBlank()) {
            body = JsonParser().parse(text).asJsonObject
            body.entrySet().filter { it.value.isJsonPrimitive }.forEach { params[it.key] = it.value.asString }
        } else {
            parseForm(text, params)
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() }
        return Req(vars, params, body, headers)
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun page(path: String): String {
        val title = path.substringAfterLast('/').ifEmpty { path }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
                "<body><h1>$title</h1><p>$path</p></body></html>"
    }

    /**
     * A placeholder image: one solid colour, picked from the name. It is stored uncompressed, so
     * that it is as large as a real photo (the splash keeps only landing images over 10000 bytes).
     */
    private fun image(path: String): ByteArray {
        val img = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor((path.hashCode() and 0xffff) / 65535f, 0.45f, 0.85f)
        g.fillRect(0, 0, img.width, img.height)
        g.dispose()
        val out = ByteArrayOutputStream()
        val writer = ImageIO.getImageWritersByFormatName("png").next()
        val param = writer.defaultWriteParam
        if (param.canWriteCompressed()) {
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            param.compressionQuality = 1f
        }
        ImageIO.createImageOutputStream(out).use {
            writer.output = it
            writer.write(null, IIOImage(img, null, null), param)
        }
        writer.dispose()
        return out.toByteArray()
    }
}

/** A JSON string literal, for the calls read as Call<String>. */
fun text(s: String): JsonElement = JsonPrimitive(s)
