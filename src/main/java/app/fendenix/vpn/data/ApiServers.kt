/*
 * Fetches a ServersResponse from the panel, first through the local tunnel proxy when its port is
 * known, then by walking routes starting at Routes.current(). Each attempt sends the same headers
 * and a body chosen by method, so GET and DELETE send none and every other method is sent as POST
 * with the JSON body or "{}". A failing route is added to tried and Routes.race picks another. A
 * relay error from the main panel triggers a single 2 s wait on the same route.
 */
package app.fendenix.vpn.data

import android.util.Log
import okhttp3.Request
import app.fendenix.vpn.data.DataHelpers.setJsonBody
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

internal suspend fun requestServers(
    path: String,
    method: String,
    token: String?,
    body: JsonObject?
): ServersResponse {
    var lastError: Exception? = null
    // Routes that already failed, passed to Routes.race so it can pick a different one.
    val tried = mutableSetOf<String>()
    var cur: String? = Routes.current()
    var restarting = false
    var fails = 0

    // try the local tunnel proxy first when its port is known
    Api.tunnelProxyPort?.let { port ->
        val request = Request.Builder().apply {
            url("${Routes.BASE}/$path")
            header("User-Agent", "TunnelApp/0.9.5 android")
            header("X-Request-Id", Trace.id())
            header("X-Hf-Sig", Trace.sign(method, path))
            if (token != null) header("Authorization", "Bearer $token")
            when (method) {
                "GET" -> get()
                "DELETE" -> delete()
                else -> setJsonBody(body?.toString() ?: "{}", this, "POST")
            }
        }.build()

        // Only IOException is caught, so a tunnel failure, including a relay-down status, falls
        // through to the route loop.
        try {
            val tunClient = Api.client.newBuilder().apply {
                    proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
                    connectTimeout(5, TimeUnit.SECONDS)
                    callTimeout(12, TimeUnit.SECONDS)
                }.build()
            tunClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (Api.relayDown(response.code)) throw IOException("via tunnel: HTTP ${response.code}")
                if (!response.isSuccessful) throw Api.apiError(response.code, raw)
                return json.decodeFromString(ServersResponse.serializer(), raw)
            }
        } catch (e: IOException) {
            Log.w("TunnelApi", "via tunnel $path: $e")
        }
    }

    while (cur != null) {
        val request = Request.Builder().apply {
            url("$cur/$path")
            header("User-Agent", "TunnelApp/0.9.5 android")
            header("X-Request-Id", Trace.id())
            header("X-Hf-Sig", Trace.sign(method, path))
            if (token != null) header("Authorization", "Bearer $token")
            when (method) {
                "GET" -> get()
                "DELETE" -> delete()
                else -> setJsonBody(body?.toString() ?: "{}", this, "POST")
            }
        }.build()

        try {
            val payload = Api.client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // On any route other than BASE, a relay-down status is turned into an IOException
                // so that route is dropped.
                if (cur != Routes.BASE && Api.relayDown(response.code)) {
                    throw IOException("relay $cur: HTTP ${response.code}")
                }
                // a relay error from the main panel means it is restarting: wait once and retry
                if (cur == Routes.BASE &&
                    Api.relayDown(response.code) &&
                    !restarting
                ) {
                    throw Api.RetryMain()
                }
                if (!response.isSuccessful) throw Api.apiError(response.code, raw)
                raw
            }
            Routes.worked(cur)
            return json.decodeFromString(ServersResponse.serializer(), payload)
        } catch (e: Api.RetryMain) {
            // handled below by waiting and retrying the same route
        } catch (e: IOException) {
            Log.w("TunnelApi", "$cur/$path: $e")
            tried += cur
            fails++
            lastError = e
            // With fails=1 or 2 another route is raced; on the third failure cur becomes null and
            // the loop ends.
            cur = if (fails <= 2) Routes.race(tried) else null
            continue
        }

        // After this, a second relay-down from BASE no longer waits and reaches the status check
        // instead.
        restarting = true
        Log.w("TunnelApi", "$cur/$path: panel restarting, retry in 2 s")
        delay(2000)
    }
    // If Routes.current() was null and the loop never ran, lastError is null, so the generic error
    // is thrown.
    throw lastError ?: IOException("no route to the panel")
}
