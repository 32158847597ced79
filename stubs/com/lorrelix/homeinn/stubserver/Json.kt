/*
 * Stand-in for the app's server (see StubServer): small JSON helpers and the request and error
 * types that the handlers share.
 */
package com.lorrelix.homeinn.stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

/** A refused call: the envelope carries [code] as result_code and the message as result. */
class ApiError(val code: Int, message: String) : RuntimeException(message)

fun fail(code: Int, message: String): Nothing = throw ApiError(code, message)

/** The envelope ApiResponse reads. */
fun ok(data: Any? = null, message: String = "成功"): JsonObject =
        obj("result_code" to 0, "result" to message, "data" to data)

fun tree(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    else -> gson.toJsonTree(v)
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
        JsonObject().apply { pairs.forEach { (k, v) -> add(k, tree(v)) } }

fun arr(items: Iterable<Any?>): JsonArray = JsonArray().apply { items.forEach { add(tree(it)) } }

private fun JsonObject.prim(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive

fun JsonObject.s(k: String): String = prim(k)?.asString ?: ""
fun JsonObject.i(k: String): Int = prim(k)?.let { if (it.isNumber) it.asInt else it.asString.toDoubleOrNull()?.toInt() } ?: 0
fun JsonObject.d(k: String): Double = prim(k)?.let { if (it.isNumber) it.asDouble else it.asString.toDoubleOrNull() } ?: 0.0
fun JsonObject.b(k: String): Boolean = prim(k)?.let { if (it.isBoolean) it.asBoolean else it.asString == "1" || it.asString == "true" } ?: false

/** The array under [k], added empty when it is missing. */
fun JsonObject.a(k: String): JsonArray = get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray().also { add(k, it) }

/** The object under [k], added empty when it is missing. */
fun JsonObject.o(k: String): JsonObject = get(k)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject().also { add(k, it) }

fun JsonObject.objs(k: String): List<JsonObject> = a(k).map { it.asJsonObject }
fun JsonObject.strs(k: String): List<String> = a(k).map { it.asString }

operator fun JsonObject.set(k: String, v: Any?) = add(k, tree(v))

/** A copy holding only [keys] (those present). */
fun JsonObject.pick(vararg keys: String): JsonObject =
        JsonObject().also { c -> keys.forEach { k -> get(k)?.let { c.add(k, it.deepCopy()) } } }

/** A copy without the keys that start with "_", which are the store's own bookkeeping. */
fun JsonObject.view(): JsonObject =
        JsonObject().also { c -> entrySet().filter { !it.key.startsWith("_") }.forEach { c.add(it.key, it.value.deepCopy()) } }

/** A copy without [keys]. */
fun JsonObject.without(vararg keys: String): JsonObject =
        JsonObject().also { c -> entrySet().filter { it.key !in keys }.forEach { c.add(it.key, it.value.deepCopy()) } }

fun <T> List<T>.page(page: Int, size: Int = 10): List<T> = drop(maxOf(0, page) * size).take(size)

/** One call: its path variables, query and form (or JSON body) parameters and headers. */
class Req(val vars: List<String>, val params: Map<String, String>, val body: JsonObject?,
          private val headers: Map<String, String>) {
    operator fun get(name: String): String = params[name]?.trim() ?: ""
    fun has(name: String) = params.containsKey(name)
    fun int(name: String, default: Int = 0): Int = this[name].toDoubleOrNull()?.toInt() ?: default
    val page: Int get() = maxOf(0, int("page"))
    /** The auth_token parameter, or else the Auth-Token header ServiceFactory adds. */
    val token: String get() = this["auth_token"].ifEmpty { headers["auth-token"].orEmpty() }

    fun need(vararg names: String) {
        names.firstOrNull { this[it].isEmpty() }?.let { fail(1001, "缺少参数$it") }
    }
}
