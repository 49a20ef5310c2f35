/*
 * Calls the panel's HTTP API and decodes its JSON replies. Each endpoint method in Api supplies a
 * path, HTTP method, optional bearer token and optional JSON body, and hands them to request;
 * checkoutRequest does the same job for PayUrl replies alone. Both first try the main endpoint
 * through a local HTTP proxy on tunnelProxyPort when it is set, then walk the routes that Routes
 * provides. They fail over after transport errors or a 502/503/504 from a relay, and wait once
 * when the main endpoint itself answers that way. Any other error status becomes an ApiException
 * via apiError, which is thrown to the caller at once and never fails over.
 */
package app.fendenix.vpn.data

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Instant
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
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
import app.fendenix.vpn.data.DataHelpers.setJsonBody

/**
 * Returns the decoded PayUrl, or throws ApiException for a panel error status, or the last
 * IOException once the tunnel attempt and every route it tried have failed.
 */
suspend fun checkoutRequest(path: String, method: String, token: String?, payload: JsonObject?): PayUrl =
    withContext(Dispatchers.IO) {
        // Routes that already failed with a transport error, passed to Routes.race so it can pick
        // another route.
        val sealed = mutableSetOf<String>()
        var target: String? = Routes.current()
        // Set after the one pause-and-retry on the main endpoint; a second 502/503/504 there is
        // then reported as an ApiException.
        var fullSent = false
        // Counts failovers; with the check `attempts++ < 2`, at most three routes are tried: the
        // first failure (0) and the second (1) each race for a new route, and the third (2) ends
        // the loop.
        var attempts = 0
        var lastErr: IOException? = null

        // If the tunnel is up, try the main panel through its local HTTP proxy first.
        Api.tunnelProxyPort?.let { port ->
            val req = Request.Builder()
                .url("${Routes.BASE}/$path")
                .header("User-Agent",  "ExampleClient/0.9.5 android")
                .header("X-Request-Id",  Trace.id())
                .header("X-Hf-Sig",  Trace.sign(method, path))
                .apply { 
                    if (token != null) header("Authorization",  "Bearer $token")
                    // Any method other than GET or DELETE is sent as POST, with the payload or an
                    // empty JSON object as the body.
                    if (method == "GET") get()
                    else if (method == "DELETE") delete()
                    else post((payload?.toString() ?: "{}").toRequestBody(Api.jsonType))
                }.build()
            try {
                val tunneled = Api.client.newBuilder()
                    .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1",  port)))
                    // short timeouts so a half-up tunnel fails over fast
                    .connectTimeout(5,  TimeUnit.SECONDS)
                    .callTimeout(12,  TimeUnit.SECONDS)
                    .build()
                tunneled.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // Turning 502/503/504 into an IOException lets the catch below swallow it so
                    // the request moves on to the direct routes.
                    if (Api.relayDown(resp.code)) throw IOException("via tunnel: HTTP ${resp.code}")
                    // ApiException is not an IOException, so a real panel error escapes here
                    // without trying the direct routes.
                    if (!resp.isSuccessful) throw Api.apiError(resp.code,  body)
                    return@withContext json.decodeFromString(PayUrl.serializer(), body)
                }
            } catch (e: IOException) {
                Log.w("ClientApi",  "via tunnel $path: $e")
                // fall through to the direct path
            }
        }

        // Starts from Routes.current(); if that is null the loop is skipped and "no route to the
        // panel" is thrown.
        while (target != null) {
            val req = Request.Builder()
                .url("$target/$path")
                .header("User-Agent",  "ExampleClient/0.9.5 android")
                .header("X-Request-Id",  Trace.id())
                .header("X-Hf-Sig",  Trace.sign(method, path))
                .apply { 
                    if (token != null) header("Authorization",  "Bearer $token")
                    if (method == "GET") get()
                    else if (method == "DELETE") delete()
                    else post((payload?.toString() ?: "{}").toRequestBody(Api.jsonType))
                }.build()
            try {
                Api.client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // A relay answering 502/503/504 counts as a transport failure, so it is marked
                    // as tried and another route is raced.
                    if (target != Routes.BASE && Api.relayDown(resp.code)) {
                        throw IOException("relay $target: HTTP ${resp.code}")
                    }
                    if (target == Routes.BASE && Api.relayDown(resp.code) && !fullSent) {
                        throw Api.RetryMain()
                    }
                    if (!resp.isSuccessful) throw Api.apiError(resp.code,  body)
                    // Reported only after a successful direct reply; a success through the tunnel
                    // does not call Routes.worked.
                    Routes.worked(target)
                    return@withContext json.decodeFromString(PayUrl.serializer(), body)
                }
            } catch (e: Api.RetryMain) {
                // main panel is restarting: wait once, then retry the same route
                fullSent = true
                Log.w("ClientApi",  "$target/$path: panel restarting, retry in 2 s")
                delay(2000)
                continue
            } catch (e: IOException) {
                Log.w("ClientApi",  "$target/$path: $e")
                sealed += target
                // Example: the first route fails (attempts 0 → race), the second fails (1 → race),
                // and the third fails (2 → null), so the loop ends and that last error is thrown.
                target = if (attempts++ < 2) Routes.race(sealed) else null
                lastErr = e
            }
        }
        // lastErr is null only when the route loop never ran.
        throw lastErr ?: IOException("no route to the panel")
    }

/**
 * Holds the shared HTTP client, error parsing, the request helpers and one method per panel
 * endpoint.
 */
object Api {

    const val BASE = Routes.BASE
    const val SITE = Routes.SITE

    /**
     * Read from IO threads by the request helpers, so writes from elsewhere must be visible to
     * them at once.
     */
    @Volatile
    var tunnelProxyPort: Int? = null

    @JvmField internal val jsonType = "application/json".toMediaType()

    /**
     * NO_PROXY keeps the direct requests off any system proxy; the tunnel and probe paths build
     * proxied copies of this client with newBuilder, which share its hostname verifier.
     */
    @PublishedApi internal val client = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .hostnameVerifier(Routes.getVerifier())
        .build()

    /**
     * status is the HTTP code; code and url are set only when the error body's detail is an object
     * carrying them.
     */
    class ApiException(
        val status: Int,
        message: String,
        val code: String? = null,
        val url: String? = null,
    ) : Exception(message)

    // The error body carries "detail" either as an object (message/code/url) or as a plain string.
    @PublishedApi internal fun apiError(status: Int, body: String): ApiException {
        // Any parse failure, or a body without a "detail" key, leaves detail null and the message
        // falls back to "HTTP <status>".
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
        // A string detail becomes the message, for example status 404 with body {"detail":"Not
        // found"} gives "Not found"; an array detail makes jsonPrimitive throw, which runCatching
        // turns into null.
        val plain = runCatching {
            detail?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        return ApiException(status, plain ?: "HTTP $status")
    }

    /**
     * A control signal rather than an error; it is not an IOException, so the request loops catch
     * it separately from failover.
     */
    class RetryMain : Exception()

    /**
     * Uses the current relay host if Routes has one, otherwise races for a route that is not BASE.
     */
    suspend fun siteRelay(): String? =
        Routes.relayHost() ?: Routes.race(setOf(BASE), true)

    /**
     * The relay host when one is set, else the main endpoint.
     */
    fun checkBase(): String = Routes.relayHost() ?: BASE

    // Returns another base to try after `current` failed, or null when there is none.
    suspend fun checkFallback(current: String): String? {
        // A failed relay always falls back to the main endpoint first.
        if (current != BASE) return BASE
        // Once the main endpoint has failed, a relay is raced; an exception from the race gives
        // null instead of propagating.
        val found = runCatching { Routes.race(setOf(BASE), true) }.getOrNull()
        return found?.takeIf { it != current }
    }

    @PublishedApi internal fun relayDown(status: Int): Boolean =
        status == 502 || status == 503 || status == 504

    /**
     * Sends to checkBase() first; if that fails at the transport level while a relay is set, it
     * retries once against BASE alone, and any other transport failure is rethrown.
     */
    private suspend inline fun <reified T> requestDirect(
        path: String, method: String, token: String?, body: JsonObject? = null,
    ): T = withContext(Dispatchers.IO) {
        // Once true, URLs go to BASE and the relay-down check below is skipped.
        var mainOnly = false
        while (true) {
            val url = if (mainOnly) "$BASE/$path" else "${checkBase()}/$path"
            // OkHttp needs a body for POST, so a POST without JSON sends "{}"; other methods
            // without JSON send no body.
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
            // Throws RetryMain to the caller here instead of pausing; after the switch to BASE, a
            // 502/503/504 is reported as ApiException.
            if (!mainOnly && relayDown(response.code)) {
                response.close()
                throw RetryMain()
            }
            response.use {
                val text = it.body?.string() ?: ""
                if (!it.isSuccessful) throw apiError(it.code, text)
                // A blank success body is decoded as an empty object so that types with
                // all-default fields still decode.
                return@withContext json.decodeFromString<T>(text.ifBlank { "{}" })
            }
        }
        @Suppress("UNREACHABLE_CODE") error("unreachable")
    }

    /**
     * True only for a 2xx reply from the site root within the 5-second connect, read and write
     * limits; any exception gives false.
     */
    suspend fun siteAlive(): Boolean = withContext(Dispatchers.IO) {
        val tc = client.newBuilder()
            .connectTimeout(5_000, TimeUnit.MILLISECONDS)
            .readTimeout(5_000, TimeUnit.MILLISECONDS)
            .writeTimeout(5_000, TimeUnit.MILLISECONDS)
            .build()
        try {
            val r = Request.Builder().url("$SITE/").get().build()
            tc.newCall(r).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }

    /** Milliseconds for one request through the local proxy ([port]) or direct; see ApiProbe.kt. */
    suspend fun probe(port: Int? = null, timeoutMs: Long? = null): Long =
        withContext(Dispatchers.IO) { app.fendenix.vpn.data.probe(timeoutMs, port) }

    /** The caller's public IP, or null; see PublicIp.kt. */
    suspend fun publicIp(port: Int? = null, timeoutMs: Long? = null): String? = app.fendenix.vpn.data.publicIp(timeoutMs, port)

    /**
     * Keeps only the second element of the pair returned by measureServerPing.
     */
    suspend fun ping(server: Server): Int? = measureServerPing(server).second

    /**
     * Unlike request, this routes through a SOCKS proxy on the local port, taken from the argument
     * or else tunnelProxyPort, and timeoutMs, when given, sets the connect, read and write limits
     * alike.
     */
    suspend fun probeInfo(port: Int? = null, timeoutMs: Long? = null): JsonObject = withContext(Dispatchers.IO) {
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
        // Goes to the relay when one is set; there is no failover, so an IOException reaches the
        // caller.
        val req = Request.Builder().url("${checkBase()}/v1/probe").get().build()
        bld.build().newCall(req).execute().use {
            val body = it.body?.string() ?: ""
            if (!it.isSuccessful) throw apiError(it.code, body)
            json.parseToJsonElement(body.ifBlank { "{}" }).jsonObject
        }
    }

    /**
     * Tries each lookup service in order through the same optional SOCKS proxy and returns the
     * first usable answer; exceptions from a service are swallowed and the next one is tried.
     */
    suspend fun publicIpInfo(port: Int? = null, timeoutMs: Long? = null): JsonObject = withContext(Dispatchers.IO) {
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
                    // A reply that is not JSON ends the search either way: it is accepted as an
                    // address or answered with an empty ip.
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
                    // JSON services name the fields differently, so "ip" then "query" are tried,
                    // and the country fields after that.
                    val ip = o["ip"]?.jsonPrimitive?.contentOrNull
                        ?: o["query"]?.jsonPrimitive?.contentOrNull
                        ?: ""
                    val country = o["country"]?.jsonPrimitive?.contentOrNull
                        ?: o["country_name"]?.jsonPrimitive?.contentOrNull
                        ?: o["countryCode"]?.jsonPrimitive?.contentOrNull
                        ?: ""
                    // A JSON reply with neither field falls through to the next service.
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
        // Every service failed or was skipped.
        buildJsonObject {
            put("ip", JsonPrimitive(""))
            put("country", JsonPrimitive(""))
        }
    }

    suspend fun config(): PublicConfig = request("v1/config", "GET", null, null)

    suspend fun me(token: String): MeResponse = request("v1/me", "GET", token, null)

    /**
     * awg rides in the query string, which request appends to the host as part of the path.
     */
    suspend fun credentials(token: String, awg: Boolean = false): Credentials =
        request(if (awg) "v1/credentials?awg=1" else "v1/credentials", "GET", token, null)

    suspend fun register(
        deviceName: String,
        osVersion: String,
        accountNumber: String?,
        deviceHash: String? = null,
        deviceCheck: String? = null,
    ): RegisterResponse {
        // Optional fields are left out entirely when null; no token is sent, since register runs
        // before the device has one.
        val body: JsonObject = buildJsonObject {
            put("platform", JsonPrimitive("android"))
            if (deviceHash != null) put("device_hash", JsonPrimitive(deviceHash))
            if (deviceCheck != null) put("check", JsonPrimitive(deviceCheck))
            put("device_name", JsonPrimitive(deviceName))
            put("os_version", JsonPrimitive(osVersion))
            put("app_version", JsonPrimitive("0.9.5"))
            // Language and timezone come from the device defaults at call time.
            put("language", JsonPrimitive(Locale.getDefault().language))
            put("timezone", JsonPrimitive(TimeZone.getDefault().id))
            if (accountNumber != null) put("account_number", JsonPrimitive(accountNumber))
        }
        return request("v1/register", "POST", null, body)
    }

    /**
     * Sent as POST with no JSON, so request supplies "{}" as the body.
     */
    suspend fun cabinetLink(token: String): CabinetLink =
        request("v1/cabinet/link", "POST", token, null)

    suspend fun campaignCheckout(token: String, campaignId: Int): PayUrl {
        val body: JsonObject = buildJsonObject {
            put("campaign_id", JsonPrimitive(campaignId))
        }
        return request("v1/campaign/checkout", "POST", token, body)
    }

    suspend fun deleteAccount(token: String): JsonObject =
        request("v1/me", "DELETE", token, null)

    suspend fun campaign(token: String): CampaignResponse =
        request("v1/campaign", "GET", token, null)

    suspend fun checkout(token: String, plan: String): PayUrl {
        val body: JsonObject = buildJsonObject {
            put("plan", JsonPrimitive(plan))
        }
        return request("v1/billing/checkout", "POST", token, body)
    }

    suspend fun servers(token: String): ServersResponse =
        request("v1/servers", "GET", token, null)

    suspend fun session(
        token: String,
        node: String,
        event: String,
        reason: String? = null,
        proto: String = "reality",
    ): SessionResponse {
        val body: JsonObject = buildJsonObject {
            // Instant.toString gives an ISO-8601 UTC timestamp.
            put("at", JsonPrimitive(Instant.now().toString()))
            put("node_code", JsonPrimitive(node))
            put("event", JsonPrimitive(event))
            put("protocol", JsonPrimitive(proto))
            if (reason != null) put("reason", JsonPrimitive(reason))
        }
        return request("v1/session", "POST", token, body)
    }

    suspend fun portal(token: String): PayUrl =
        request("v1/billing/portal", "POST", token, null)

    suspend fun diag(token: String, events: JsonArray): JsonObject {
        val body: JsonObject = buildJsonObject {
            put("events", events)
        }
        return request("v1/diag", "POST", token, body)
    }
    @PublishedApi internal const val TAG = "FendeNixApi"

    /**
     * Route failovers after the first failed route before the request
     * gives up.
     */
    @PublishedApi internal const val MAX_RETRIES = 2
    @PublishedApi internal const val MAIN_API = Routes.BASE
    @PublishedApi internal const val USER_AGENT = "FendeNix/0.9.5 android"

    /**
     * Reified so each endpoint's return type selects the serializer; the failover rules are the
     * same as checkoutRequest's, with MAX_RETRIES in place of the literal 2.
     */
    suspend inline fun <reified T> request(
        path: String,
        method: String,
        token: String? = null,
        jsonBody: JsonObject? = null,
    ): T = withContext(Dispatchers.IO) {
        // Routes that failed at the transport level, passed to Routes.race so it can pick a route
        // not yet tried.
        val tried = LinkedHashSet<String>()
        var host: String? = Routes.current()
        var retryMain = false   // the main endpoint has already been retried once
        var attempt = 0
        var lastErr: IOException? = null

        // Through the local tunnel proxy first, if one is up. A transport
        // failure falls through to the routes below, it is not retried.
        tunnelProxyPort?.let { port ->
            try {
                // The tunnel attempt always targets MAIN_API, whatever Routes.current() returns.
                val reqB = Request.Builder()
                    .url("$MAIN_API/$path")
                    .addHeader("User-Agent", USER_AGENT)
                    .addHeader("X-Request-Id", Trace.id())
                    .addHeader("X-Hf-Sig", Trace.sign(method, path))
                    .apply {
                        if (token != null)
                            addHeader(
                                "Authorization",
                                "Bearer $token",
                            )
                    }
                // Any method other than GET or DELETE goes out as POST with the JSON body or "{}".
                when (method) {
                    "GET" -> reqB.get()
                    "DELETE" -> reqB.delete()
                    else -> setJsonBody(jsonBody?.toString() ?: "{}", reqB, "POST")
                }
                // An HTTP proxy here, unlike the SOCKS proxy used by probeInfo and publicIpInfo on
                // the same port.
                val tc = client.newBuilder()
                    .proxy(Proxy(
                        Proxy.Type.HTTP,
                        InetSocketAddress("127.0.0.1", port),
                    ))
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .callTimeout(12, TimeUnit.SECONDS)
                    .build()
                val raw = tc.newCall(reqB.build()).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // Rethrown as IOException so the catch below sends the request on to the
                    // direct routes.
                    if (relayDown(resp.code))
                        throw IOException("via tunnel: HTTP ${resp.code}")
                    // ApiException escapes the whole call here; the direct routes are not tried.
                    if (!resp.isSuccessful)
                        throw apiError(resp.code, raw)
                    raw
                }
                // Unlike requestDirect, a blank body is decoded as it is.
                return@withContext json.decodeFromString<T>(raw)
            } catch (e: IOException) {
                Log.w(TAG, "via tunnel $path: $e")   // → routes below
            }
        }

        // Walk the routes, failing over to another one after each transport
        // failure, and give up after MAX_RETRIES failovers.
        while (host != null) {
            val reqB = Request.Builder()
                .url("$host/$path")
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("X-Request-Id", Trace.id())
                .addHeader("X-Hf-Sig", Trace.sign(method, path))
                .apply {
                    if (token != null) {
                        addHeader(
                            "Authorization", "Bearer $token")
                    }
                }
            when (method) {
                "GET" -> reqB.get()
                "DELETE" -> reqB.delete()
                else -> setJsonBody(jsonBody?.toString() ?: "{}", reqB, "POST")
            }
            val raw = try {
                client.newCall(reqB.build()).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // A failing relay is a transport error: fail over instead
                    // of surfacing an API error. The main endpoint failing the
                    // same way is retried once after a pause.
                    if (host != MAIN_API && relayDown(resp.code)) {
                        throw IOException(
                            "relay $host: HTTP ${resp.code}")
                    }
                    if (host == MAIN_API
                        && relayDown(resp.code) && !retryMain) {
                        throw RetryMain()
                    }
                    // Reached for a relay answering a non-5xx error, or for MAIN_API answering
                    // 502/503/504 after its one retry, for example a second 503 giving
                    // ApiException(503, ...).
                    if (!resp.isSuccessful) {
                        throw apiError(resp.code, raw)
                    }
                    raw
                }
            } catch (e: RetryMain) {
                // panel was restarting: give it a moment, retry once more
                retryMain = true
                Log.w(TAG, "$host/$path: panel restarting, retry in 2 s")
                delay(2_000)
                // continue keeps host unchanged and does not count as a failover.
                continue
            } catch (e: IOException) {
                lastErr = e
                Log.w(TAG, "$host/$path: $e")
                tried.add(host)
                // Compares before incrementing, so with MAX_RETRIES = 2 the third transport
                // failure sets host to null and ends the loop.
                host = if (attempt < MAX_RETRIES) Routes.race(tried) else null
                attempt++
                continue
            }
            // Reached only on a 2xx reply from this route.
            Routes.worked(host)
            return@withContext json.decodeFromString<T>(raw)
        }
        // lastErr is null only when Routes.current() returned null and the loop never ran.
        throw lastErr ?: IOException("no route to the panel")
    }
}
