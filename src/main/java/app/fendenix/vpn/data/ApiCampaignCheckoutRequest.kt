/*
 * Sends one campaign checkout call and decodes a PayUrl from the reply, trying several routes in
 * turn. The local tunnel proxy is tried first when its port is set, then the current route, then
 * at most two raced fallbacks, and the route that succeeds is recorded. buildCampaignRequest
 * builds each attempt's headers and body.
 */
package app.fendenix.vpn.data

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

suspend fun campaignCheckoutRequest(
    path: String, method: String, token: String?, body: JsonObject?,
): PayUrl {
    val tried = mutableSetOf<String>()
    var lastError: Exception? = null
    var route: String? = Routes.current()
    // Allows one wait-and-retry when the base route returns a relay-down code; after that, such a
    // reply goes through the normal error check.
    var panelReady = false
    var hops = 0
    // First try through the in-app tunnel's HTTP proxy when it is up.
    val proxyPort = Api.tunnelProxyPort
    if (proxyPort != null) try {
        val req = buildCampaignRequest(Routes.BASE + "/" + path, path, method, token, body)
        val resp = Api.client.newBuilder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxyPort)))
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
            .build().newCall(req).execute()
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            // A relay-down code counts as a transport failure, so the catch below hands over to
            // the direct routes.
            if (Api.relayDown(r.code)) throw IOException("via tunnel: HTTP ${r.code}")
            if (!r.isSuccessful) throw Api.apiError(r.code, text)
            return json.decodeFromString(PayUrl.serializer(), text)
        }
    } catch (e: IOException) {
        Log.w("TunnelAppApi", "via tunnel $path: $e")
    }
    while (route != null) {
        val req = buildCampaignRequest("$route/$path", path, method, token, body)
        try {
            val resp = Api.client.newCall(req).execute()
            resp.use { r ->
                val text = r.body?.string().orEmpty()
                if (route != Routes.BASE && Api.relayDown(r.code))
                    throw IOException("relay $route: HTTP ${r.code}")
                if (route == Routes.BASE && Api.relayDown(r.code) && !panelReady)
                    throw Api.RetryMain()
                if (!r.isSuccessful) throw Api.apiError(r.code, text)
                Routes.worked(route)
                return json.decodeFromString(PayUrl.serializer(), text)
            }
        } catch (e: Api.RetryMain) {
            // Set before continue, so the same route is retried once after 2 s without adding to
            // tried or counting a hop.
            panelReady = true
            Log.w("TunnelAppApi", "$route/$path: panel restarting, retry in 2 s")
            delay(2_000)
            continue
        } catch (e: IOException) {
            Log.w("TunnelAppApi", "$route/$path: $e")
            lastError = e
            tried += route
            // Example: current route fails (hops 0), race; second fails (hops 1), race; third
            // fails (hops 2), route becomes null and lastError is thrown.
            route = if (hops < 2) Routes.race(tried) else null
            hops++
        }
    }
    // lastError is null only if Routes.current() gave no route and the loop never ran.
    throw lastError ?: IOException("no route to the panel")
}

// GET and DELETE go without a body; every other method is sent as a POST with the JSON body.
private fun buildCampaignRequest(
    url: String, path: String, method: String, token: String?, body: JsonObject?,
): Request {
    val builder = Request.Builder().url(url)
    builder.header("User-Agent", "TunnelApp/0.9.5 android")
    builder.header("X-Request-Id", Trace.id())
    // The signature uses only method and path, so every route's request is signed from the same
    // inputs.
    builder.header("X-Hf-Sig", Trace.sign(method, path))
    if (token != null) builder.header("Authorization", "Bearer $token")
    when (method) {
        "GET" -> builder.get()
        "DELETE" -> builder.delete()
        else -> builder.post((body?.toString() ?: "{}").toRequestBody("application/json".toMediaType()))
    }
    return builder.build()
}
