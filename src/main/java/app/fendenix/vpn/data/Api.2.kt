package app.fendenix.vpn.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import okhttp3.Request

object Api {
    @PublishedApi internal const val TAG = "FendeNixApi"

    /**
     * Route failovers after the first failed route before the request
     * gives up.
     */
    @PublishedApi internal const val MAX_RETRIES = 2

    suspend inline fun <reified T> request(
        path: String,
        method: String,
        token: String? = null,
        jsonBody: JsonObject? = null,
    ): T = withContext(Dispatchers.IO) {
        // The set keeps failed hosts in order and ignores repeats.
        val tried = LinkedHashSet<String>()
        var host = Routes.current()
        var retryMain = false   // the main endpoint has already been retried once
        var attempt = 0
        var lastErr: IOException? = null

        // Through the local tunnel proxy first, if one is up. A transport
        // failure falls through to the routes below, it is not retried.
        tunnelProxyPort?.let { port ->
            try {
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
                // Any method but GET and DELETE is sent as POST, with "{}" when there is no body.
                when (method) {
                    "GET" -> reqB.get()
                    "DELETE" -> reqB.delete()
                    else -> setJsonBody(jsonBody?.toString() ?: "{}", reqB, "POST")
                }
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
                    // This is checked before isSuccessful so a failing relay behind the tunnel
                    // moves on to the routes rather than becoming an API error.
                    if (relayDown(resp.code))
                        throw IOException("via tunnel: HTTP ${resp.code}")
                    if (!resp.isSuccessful)
                        throw apiError(resp.code, raw)
                    raw
                }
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
                    // Once retryMain is set, a second relay-down reply from the main endpoint
                    // falls through to apiError.
                    if (host == MAIN_API
                        && relayDown(resp.code) && !retryMain) {
                        // This leaves host and attempt unchanged, so the pause and retry of the
                        // main endpoint cost no failover.
                        throw RetryMain()
                    }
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
                continue
            } catch (e: IOException) {
                lastErr = e
                Log.w(TAG, "$host/$path: $e")
                tried.add(host)
                // With MAX_RETRIES = 2, the first two failures each race a new route and the third
                // ends the loop, so at most three routes are tried.
                host = if (attempt < MAX_RETRIES) Routes.race(tried) else null
                attempt++
                continue
            }
            // Only a route that got a successful reply is recorded here; a tunnel success does not
            // reach this line.
            Routes.worked(host)
            return@withContext json.decodeFromString<T>(raw)
        }
        // lastErr is null only when no route was tried.
        throw lastErr ?: IOException("no route to the panel")
    }
}
