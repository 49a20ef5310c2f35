package app.fendenix.vpn.data

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Api {

    const val BASE = "https://api.service-one.example"
    const val SITE = "https://service-one.example"

    /**
     * Written and read from different threads; null means no local SOCKS port is available.
     */
    @Volatile
    var tunnelProxyPort: Int? = null

    private val jsonType = "application/json".toMediaType()

    private val client = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .hostnameVerifier(Routes.verifier)
        .build()

    class ApiException(
        val status: Int,
        message: String,
        val code: String? = null,
        val url: String? = null,
    ) : Exception(message)

    // The error body carries "detail" either as an object (message/code/url) or as a plain string.
    private fun apiError(status: Int, body: String): ApiException {
        // Each step is wrapped because jsonObject and jsonPrimitive throw when the element has a
        // different shape. An unparsable body or a missing "detail" falls back to "HTTP <status>".
        val detail = runCatching { json.parseToJsonElement(body).jsonObject["detail"] }.getOrNull()
        val obj = detail?.let { runCatching { it.jsonObject }.getOrNull() }
        if (obj != null) {
            val msg = obj["message"]?.jsonPrimitive?.contentOrNull ?: "HTTP $status"
            return ApiException(
                status, msg,
                code = obj["code"]?.jsonPrimitive?.contentOrNull,
                url = obj["url"]?.jsonPrimitive?.contentOrNull,
            )
        }
        val plain = runCatching {
            detail?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        return ApiException(status, plain ?: "HTTP $status")
    }

    class RetryMain : Exception()

    suspend fun siteRelay(): String? =
        Routes.relayHost() ?: Routes.race(setOf(BASE), true)

    fun checkBase(): String = Routes.relayHost() ?: BASE

    // Returns another base to try after `current` failed, or null when there is none.
    suspend fun checkFallback(current: String): String? {
        // If a relay failed, fall back to the main base first. If the main base failed, race
        // again, and return null when the race finds nothing new.
        if (current != BASE) return BASE
        val found = runCatching { Routes.race(setOf(BASE), true) }.getOrNull()
        return found?.takeIf { it != current }
    }

    private fun relayDown(status: Int): Boolean =
        status == 502 || status == 503 || status == 504

    /**
     * A relay answer of 502, 503 or 504 on the first pass is closed and raised as RetryMain for
     * the caller to handle; it is not retried here. Only a connection-level IOException retries,
     * once, straight against BASE, and only when a relay host is configured. In every other case
     * the error propagates.
     */
    private suspend inline fun <reified T> request(
        path: String, method: String, token: String?, body: JsonObject? = null,
    ): T = withContext(Dispatchers.IO) {
        var mainOnly = false
        while (true) {
            val url = if (mainOnly) "$BASE/$path" else "${checkBase()}/$path"
            val payload = body?.toString()?.toRequestBody(jsonType)
                ?: if (method == "POST") "{}".toRequestBody(jsonType) else null
            val req = Request.Builder().url(url).method(method, payload)
            if (token != null) req.addHeader("Authorization", "Bearer $token")
            val response = try {
                client.newCall(req.build()).execute()
            } catch (e: IOException) {
                if (!mainOnly && Routes.relayHost() != null) {
                    mainOnly = true
                    continue
                }
                throw e
            }
            if (!mainOnly && relayDown(response.code)) {
                response.close()
                throw RetryMain()
            }
            response.use {
                val text = it.body?.string() ?: ""
                if (!it.isSuccessful) throw apiError(it.code, text)
                // A blank success body is decoded as "{}", so responses with no content still
                // decode as an empty object.
                return@withContext json.decodeFromString<T>(text.ifBlank { "{}" })
            }
        }
        // Never reached, because every pass through the loop either returns, throws or continues.
        @Suppress("UNREACHABLE_CODE") error("unreachable")
    }

    suspend fun siteAlive(): Boolean = withContext(Dispatchers.IO) {
        val tc = client.newBuilder()
            .connectTimeout(5_000, TimeUnit.MILLISECONDS)
            .readTimeout(5_000, TimeUnit.MILLISECONDS)
            .writeTimeout(5_000, TimeUnit.MILLISECONDS)
            .build()
        try {
            val r = Request.Builder().url("$SITE/").get().build()
            // Any failure, including a timeout after 5 seconds, counts as not alive.
            tc.newCall(r).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }

    suspend fun probe(port: Int? = null, timeoutMs: Long? = null): JsonObject = withContext(Dispatchers.IO) {
        val bld = client.newBuilder()
        // Without timeoutMs, the client's 7/15/30 second timeouts apply.
        if (timeoutMs != null) {
            bld.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        }
        // An explicit port wins over tunnelProxyPort. Without either, the request goes out
        // directly.
        val p = port ?: tunnelProxyPort
        if (p != null) {
            bld.proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", p)))
        }
        val req = Request.Builder().url("${checkBase()}/v1/probe").get().build()
        bld.build().newCall(req).execute().use {
            val body = it.body?.string() ?: ""
            if (!it.isSuccessful) throw apiError(it.code, body)
            json.parseToJsonElement(body.ifBlank { "{}" }).jsonObject
        }
    }

    suspend fun publicIp(port: Int? = null, timeoutMs: Long? = null): JsonObject = withContext(Dispatchers.IO) {
        val cand = listOf(
            "https://api.ipify.org?format=json",
            "https://ipv4.icanhazip.com",
            "https://ifconfig.me/ip",
            "https://api.ip.sb/ip",
        )
        val bld = client.newBuilder()
        if (timeoutMs != null) {
            bld.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        }
        val p = port ?: tunnelProxyPort
        if (p != null) {
            bld.proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", p)))
        }
        val base = bld.build()
        for (c in cand) {
            val b = Request.Builder().url(c).get()
            try {
                base.newCall(b.build()).execute().use { resp ->
                    val body = resp.body?.string()?.trim() ?: ""
                    // Plain-text answers end the search either way. An unrecognised one yields an
                    // empty "ip" and no "country" key.
                    if (!body.startsWith("{")) {
                        val plain = body.lowercase()
                        if (plain.isNotEmpty() && !plain.contains("<") &&
                            (plain.matches(Regex("(\\d{1,3}\\.){3}\\d{1,3}")) ||
                                (plain.contains(":") && plain.length in 7..45))) {
                            return@withContext buildJsonObject { put("ip", JsonPrimitive(body)) }
                        }
                        return@withContext buildJsonObject { put("ip", JsonPrimitive("")) }
                    }
                    val o = json.parseToJsonElement(body).jsonObject
                    val ip = o["ip"]?.jsonPrimitive?.contentOrNull
                        ?: o["query"]?.jsonPrimitive?.contentOrNull
                        ?: ""
                    val country = o["country"]?.jsonPrimitive?.contentOrNull
                        ?: o["country_name"]?.jsonPrimitive?.contentOrNull
                        ?: o["countryCode"]?.jsonPrimitive?.contentOrNull
                        ?: ""
                    // A JSON answer with neither field filled falls through to the next candidate,
                    // as do network and parse errors.
                    if (ip.isNotEmpty() || country.isNotEmpty()) {
                        return@withContext buildJsonObject {
                            put("ip", JsonPrimitive(ip))
                            put("country", JsonPrimitive(country))
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        // Every candidate failed or gave nothing, so both fields are empty strings rather than
        // absent.
        buildJsonObject {
            put("ip", JsonPrimitive(""))
            put("country", JsonPrimitive(""))
        }
    }

    suspend fun config(): JsonObject = request("v1/config", "GET", null, null)

    suspend fun me(token: String): JsonObject = request("v1/me", "GET", token, null)

    suspend fun credentials(token: String, awg: Boolean = false): JsonObject =
        request(if (awg) "v1/credentials?awg=1" else "v1/credentials", "GET", token, null)

    suspend fun register(
        deviceName: String,
        osVersion: String,
        accountNumber: String?,
        deviceHash: String? = null,
        deviceCheck: String? = null,
    ): JsonObject {
        val body: JsonObject = buildJsonObject {
            put("platform", JsonPrimitive("android"))
            // Optional fields are left out entirely rather than sent as JSON null.
            if (deviceHash != null) put("device_hash", JsonPrimitive(deviceHash))
            if (deviceCheck != null) put("check", JsonPrimitive(deviceCheck))
            put("device_name", JsonPrimitive(deviceName))
            put("os_version", JsonPrimitive(osVersion))
            put("app_version", JsonPrimitive("0.9.5"))
            put("language", JsonPrimitive(Locale.getDefault().language))
            put("timezone", JsonPrimitive(TimeZone.getDefault().id))
            if (accountNumber != null) put("account_number", JsonPrimitive(accountNumber))
        }
        return request("v1/register", "POST", null, body)
    }

    suspend fun cabinetLink(token: String): JsonObject =
        request("v1/cabinet/link", "POST", token, null)

    suspend fun campaignCheckout(token: String, companyId: Int): JsonObject {
        val body: JsonObject = buildJsonObject {
            put("campaign_id", JsonPrimitive(companyId))
        }
        return request("v1/campaign/checkout", "POST", token, body)
    }

    suspend fun deleteAccount(token: String): JsonObject =
        request("v1/me", "DELETE", token, null)

    suspend fun campaign(token: String): JsonObject =
        request("v1/campaign", "GET", token, null)

    suspend fun checkout(token: String, plan: String): JsonObject {
        val body: JsonObject = buildJsonObject {
            put("plan", JsonPrimitive(plan))
        }
        return request("v1/billing/checkout", "POST", token, body)
    }

    suspend fun servers(token: String): JsonObject =
        request("v1/servers", "GET", token, null)

    suspend fun session(
        token: String,
        node: String,
        event: String,
        reason: String? = null,
        proto: String = "reality",
    ): JsonObject {
        val body: JsonObject = buildJsonObject {
            // An ISO-8601 UTC timestamp taken on the device clock.
            put("at", JsonPrimitive(Instant.now().toString()))
            put("node_code", JsonPrimitive(node))
            put("event", JsonPrimitive(event))
            put("protocol", JsonPrimitive(proto))
            if (reason != null) put("reason", JsonPrimitive(reason))
        }
        return request("v1/session", "POST", token, body)
    }

    suspend fun portal(token: String): JsonObject =
        request("v1/billing/portal", "POST", token, null)

    suspend fun diag(token: String, events: JsonArray): JsonObject {
        val body: JsonObject = buildJsonObject {
            put("events", events)
        }
        return request("v1/diag", "POST", token, body)
    }
}
