/*
 * Sends one portal call and decodes the reply body as a PayUrl. It makes a single attempt through
 * the local tunnel proxy first; any IOException there is only logged, and control falls to the
 * direct route loop. That loop shares tried, hops, restarting and lastError across passes, and a
 * success reports its base to Routes.worked before returning.
 */
package app.fendenix.vpn.data

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import okhttp3.Request
import app.fendenix.vpn.data.DataHelpers.setJsonBody
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

// Tries the current route, then races the routes not yet tried (three routes at
// most); only the primary waits out a panel restart, and only once.
internal suspend fun portalRequest(path: String, method: String, token: String?, body: JsonObject?): PayUrl {
    val tried = mutableSetOf<String>()
    // hops caps the raced fallbacks: failures at hops 0 and 1 each race a new base, and the third
    // failure sees 2 < 2 as false and ends the loop, so at most three bases are tried.
    var base: String? = Routes.current(); var hops = 0; var restarting = false
    var lastError: Exception? = null
    // Through the local tunnel proxy first, when one is up.
    Api.tunnelProxyPort?.let { port ->
        val req = Request.Builder()
        req.url("${Routes.BASE}/$path")
        req.header("User-Agent", "NorthwindApp/0.9.5 android")
        req.header("X-Request-Id", Trace.id())
        req.header("X-Hf-Sig", Trace.sign(method, path))
        if (token != null) req.header("Authorization", "Bearer $token")
        when (method) {
            "GET" -> req.get()
            "DELETE" -> req.delete()
            else -> setJsonBody(body?.toString() ?: "{}", req, "POST")
        }
        try {
            val through = Api.client.newBuilder()
            through.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
            through.connectTimeout(5L, TimeUnit.SECONDS)
            through.callTimeout(12L, TimeUnit.SECONDS)
            return json.decodeFromString(PayUrl.serializer(), through.build().newCall(req.build()).execute().use { r ->
                val text = r.body?.string() ?: ""
                // A relay-down status becomes an IOException here so that the direct routes still
                // get a chance.
                if (Api.relayDown(r.code)) throw IOException("via tunnel: HTTP ${r.code}")
                if (!r.isSuccessful) throw Api.apiError(r.code, text)
                text
            })
        } catch (e: IOException) {
            Log.w("NorthwindApi", "via tunnel $path: $e")
        }
    }
    while (base != null) {
        val req = Request.Builder()
        req.url("$base/$path")
        req.header("User-Agent", "NorthwindApp/0.9.5 android")
        req.header("X-Request-Id", Trace.id())
        req.header("X-Hf-Sig", Trace.sign(method, path))
        if (token != null) req.header("Authorization", "Bearer $token")
        when (method) {
            "GET" -> req.get()
            "DELETE" -> req.delete()
            else -> setJsonBody(body?.toString() ?: "{}", req, "POST")
        }
        try {
            val text = Api.client.newCall(req.build()).execute().use { r ->
                val text = r.body?.string() ?: ""
                // Once restarting is set, a second relay-down on the primary skips both throws and
                // goes on to the ordinary status check.
                if (Api.relayDown(r.code)) {
                    // From any base other than the primary, relay-down counts as a route failure
                    // and moves on to the next raced base.
                    if (base != Routes.BASE) throw IOException("relay $base: HTTP ${r.code}")
                    if (!restarting) throw Api.RetryMain() // The primary gets one retry after a pause.
                }
                if (!r.isSuccessful) throw Api.apiError(r.code, text) else text
            }
            Routes.worked(base); return json.decodeFromString(PayUrl.serializer(), text)
        } catch (e: Api.RetryMain) {
            // Wait before asking the primary again.
            restarting = true; Log.w("NorthwindApi", "$base/$path: panel restarting, retry in 2 s"); delay(2000)
        } catch (e: IOException) { Log.w("NorthwindApi", "$base/$path: $e"); tried += base; base = if (hops++ < 2) Routes.race(tried) else null; lastError = e }
    }
    // lastError stays null only when Routes.current() gave no base, so the loop never ran.
    throw lastError ?: IOException("no route to the panel")
}
