/*
 * Returns a decoded CabinetLink or throws. The request is rebuilt for every attempt, so Trace.id()
 * is called again each time, while the signature covers only method and path and therefore fits
 * every route. Transport failures, and relay-down codes, become IOExceptions that move to another
 * route. Other HTTP failures come from Api.apiError and are not retried. Routes is shared state:
 * failed routes go into each race, and Routes.worked is told only of a direct success.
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

// One cabinet-link request: first to the main host through the tunnel's
// local proxy, then along the routes, racing for a new one when a route fails.
suspend fun cabinetLinkRequest(
    path: String, method: String, token: String?, body: JsonObject?,
): CabinetLink {
    var lastErr: Exception? = null
    // Allows one 2 s wait for the main host per call and is never reset.
    var retriedMain = false
    var route: String? = Routes.current()
    var tried = 0
    // Every failed route is added here and handed to each race.
    val deadRelays = mutableSetOf<String>()
    // While the tunnel is up, ask the main host through its HTTP proxy.
    Api.tunnelProxyPort?.let { port ->
        val req = Request.Builder()
            .url("${Routes.BASE}/$path")
            .header("User-Agent", "Skylane/0.9.5 android")
            .header("X-Request-Id", Trace.id())
            .header("X-Hf-Sig", Trace.sign(method, path))
        if (token != null) req.header("Authorization", "Bearer $token")
        // Any method other than GET and DELETE is sent as POST with a JSON body, "{}" when body is
        // null.
        when (method) {
            "GET" -> req.get()
            "DELETE" -> req.delete()
            else -> setJsonBody(body?.toString() ?: "{}", req, "POST")
        }
        try {
            val proxied = Api.client.newBuilder()
            proxied.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
            proxied.connectTimeout(5L, TimeUnit.SECONDS)
            proxied.callTimeout(12L, TimeUnit.SECONDS)
            val text = proxied.build().newCall(req.build()).execute().use { resp ->
                val content = resp.body?.string() ?: ""
                // A relay-down code through the tunnel becomes an IOException, so the loop below
                // still runs.
                if (Api.relayDown(resp.code)) {
                    throw IOException("via tunnel: HTTP ${resp.code}")
                }
                // The catch below takes only IOException, so this error ends the call unless it is
                // itself an IOException.
                if (!resp.isSuccessful) throw Api.apiError(resp.code, content)
                content
            }
            // A body that fails to decode is not caught here and is not retried over the routes.
            return json.decodeFromString(CabinetLink.serializer(), text)
        } catch (e: IOException) { Log.w("SkylaneApi", "via tunnel $path: $e") }
    }
    while (route != null) {
        val url = "$route/$path"
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "Skylane/0.9.5 android")
            .header("X-Request-Id", Trace.id())
            .header("X-Hf-Sig", Trace.sign(method, path))
        if (token != null) req.header("Authorization", "Bearer $token")
        when (method) {
            "GET" -> req.get()
            "DELETE" -> req.delete()
            else -> setJsonBody(body?.toString() ?: "{}", req, "POST")
        }
        val text = try {
            Api.client.newCall(req.build()).execute().use { resp ->
                val content = resp.body?.string() ?: ""
                // On a relay, a relay-down code is handled like a broken connection.
                if (route != Routes.BASE && Api.relayDown(resp.code)) {
                    throw IOException("relay $route: HTTP ${resp.code}")
                }
                // On the main host a relay-down code means the panel is
                // restarting: wait for it once.
                if (route == Routes.BASE && Api.relayDown(resp.code) && !retriedMain) {
                    throw Api.RetryMain()
                }
                if (!resp.isSuccessful) throw Api.apiError(resp.code, content)
                content
            }
        } catch (e: Api.RetryMain) {
            // One pause for the panel, then the same route again.
            retriedMain = true
            Log.w("SkylaneApi", "$url: panel restarting, retry in 2 s")
            delay(2000L)
            // The route and tried count stay unchanged, so the same URL is requested again.
            continue
        } catch (e: IOException) {
            // The route is set aside; a new one is raced at most twice.
            lastErr = e
            Log.w("SkylaneApi", "$url: $e")
            deadRelays += route
            // tried counts failed routes. Only the first two failures lead to a race, so the loop
            // gives up after the third failed route.
            tried++
            route = if (tried <= 2) Routes.race(deadRelays) else null
            continue
        }
        // Only a loop success is reported; the tunnel path never calls worked.
        Routes.worked(route)
        // Routes.worked has already run when decoding happens, so a body that cannot be decoded
        // still marks the route as good.
        return json.decodeFromString(CabinetLink.serializer(), text)
    }
    // The tunnel attempt never sets lastErr, so with no route at all, or a null current route, the
    // generic IOException is thrown.
    throw lastErr ?: IOException("no route to the panel")
}
