/*
 * Fetches [Credentials] from the panel with the same signed request built for each attempt, trying
 * the local tunnel proxy first and then direct routes. Replies that return from inside the
 * response block end the function. A tunnel failure that surfaces as an IOException drops through
 * to the route loop. In that loop, IOExceptions move on to another route, and one relay-down reply
 * from the main panel triggers a single delayed retry.
 */
package app.fendenix.vpn.data

import app.fendenix.vpn.data.DataHelpers.setJsonBody
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import okhttp3.Request
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/**
 * Sends a request to the panel, first through the local tunnel proxy when one is up,
 * then over the known routes, and decodes the reply as [Credentials].
 */
private suspend fun credentialsRequest(
    path: String,
    method: String,
    token: String?,
    body: JsonObject?,
): Credentials {
    // Routes that failed with an IOException, handed to Routes.race so it can pick another.
    val tried = mutableSetOf<String>()
    var route: String? = Routes.current()
    var last: Exception? = null
    var panelRestarting = false
    // Counts route switches: the first and second failures race a new route, and the third sets
    // route to null, so the loop tries at most three routes.
    var switches = 0
    Api.tunnelProxyPort?.let { port ->
        try {
            val req = Request.Builder()
                .url("${Routes.BASE}/$path")
                .header("User-Agent", "PanelClient/0.9.5 android")
                .header("X-Request-Id", Trace.id())
                .header("X-Hf-Sig", Trace.sign(method, path))
            if (token != null) req.header("Authorization", "Bearer $token")
            when (method) {
                "GET" -> req.get()
                "DELETE" -> req.delete()
                else -> setJsonBody(body?.toString() ?: "{}", req, "POST")
            }
            // Copies Api.client's settings but sends through the local HTTP proxy with shorter
            // timeouts.
            val tunneled = Api.client.newBuilder()
                .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .build()
            tunneled.newCall(req.build()).execute().use { r ->
                val code = r.code
                val txt = r.body?.string().orEmpty()
                // This throws an IOException so the catch below logs it and the direct routes are
                // tried.
                if (Api.relayDown(code)) throw IOException("via tunnel: HTTP $code")
                if (!r.isSuccessful) throw Api.apiError(code, txt)
                return json.decodeFromString(Credentials.serializer(), txt)
            }
        } catch (e: IOException) {
            Log.w("PanelApi", "via tunnel $path: $e")
        }
    }
    while (route != null) {
        val url = "$route/$path"
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "PanelClient/0.9.5 android")
            .header("X-Request-Id", Trace.id())
            .header("X-Hf-Sig", Trace.sign(method, path))
        if (token != null) req.header("Authorization", "Bearer $token")
        when (method) {
            "GET" -> req.get()
            "DELETE" -> req.delete()
            else -> setJsonBody(body?.toString() ?: "{}", req, "POST")
        }
        try {
            Api.client.newCall(req.build()).execute().use { r ->
                val code = r.code
                val txt = r.body?.string().orEmpty()
                // Any route other than Routes.BASE counts as a relay.
                val relay = route != Routes.BASE
                if (relay && Api.relayDown(code)) throw IOException("relay $route: HTTP $code")
                // The main panel answering with a relay-down code means it is restarting: wait once and retry.
                if (!relay && Api.relayDown(code) && !panelRestarting) throw Api.RetryMain()
                if (!r.isSuccessful) throw Api.apiError(code, txt)
                // Recorded before decoding, so the route counts as working even if the body fails
                // to decode.
                Routes.worked(route)
                return json.decodeFromString(Credentials.serializer(), txt)
            }
        } catch (e: Api.RetryMain) {
            // The route is unchanged, so the same URL repeats after the delay, and a second
            // relay-down reply is not retried here.
            panelRestarting = true
            Log.w("PanelApi", "$url: panel restarting, retry in 2 s")
            delay(2_000)
        } catch (e: IOException) {
            Log.w("PanelApi", "$url: $e")
            tried += route
            last = e
            route = if (switches++ < 2) Routes.race(tried) else null
        }
    }
    // last is null only when the loop never ran, meaning Routes.current() returned null.
    throw last ?: IOException("no route to the panel")
}
