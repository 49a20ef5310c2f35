package app.fendenix.vpn.data

import app.fendenix.vpn.data.DataHelpers.setJsonBody
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import okhttp3.Request
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/**
 * Sends one request (GET, DELETE or POST) to a panel path, trying routes until one answers.
 *
 * What the response means, and how each is treated:
 * - HTTP ok: done. Tell the router this base worked.
 * - a relay reports its upstream down: try the next route.
 * - the main origin reports down: the panel is mid-restart. Wait 2 s and ask the same
 *   route once more.
 * - any other failure status: turned into the API error.
 * - the connection threw: the route counts as failed and the next one is raced.
 */
private suspend fun diagRequest(
    path: String, method: String, token: String?, body: JsonElement?,
): OkResponse {
    var lastErr: Exception? = null
    val tried = mutableSetOf<String>()
    var base: String? = Routes.current()
    var restarted = false
    var attempts = 0
    // First try the main panel through the device's own tunnel, via its loopback HTTP
    // proxy. Any I/O failure here falls through to the routes below.
    Api.tunnelProxyPort?.let { tunPort ->
        val tunnelRequest = Request.Builder().url("${Routes.BASE}/$path").header("User-Agent", "PanelClient/0.9.5 android")
            .header("X-Request-Id", Trace.id()).header("X-Hf-Sig", Trace.sign(method, path))
        (token?.let { "Bearer $it" })?.let { tunnelRequest.header("Authorization", it) }
        if (method == "GET") tunnelRequest.get() else if (method == "DELETE") tunnelRequest.delete() else setJsonBody(body?.toString() ?: "{}", tunnelRequest, "POST")
        val tunnelClient = Api.client.newBuilder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", tunPort)))
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).build()
        try {
            val raw = tunnelClient.newCall(tunnelRequest.build()).execute().use { r ->
                val raw = r.body?.string().orEmpty()
                // Through the tunnel, a down status is turned into an IOException so the request
                // falls through to the routes below.
                if (Api.relayDown(r.code)) throw IOException("via tunnel: HTTP ${r.code}")
                if (!r.isSuccessful) throw Api.apiError(r.code, raw)
                raw
            }
            return json.decodeFromString(OkResponse.serializer(), raw)
        } catch (e: IOException) {
            Log.w("PanelApi", "via tunnel $path: $e")
        }
    }
    while (base != null) {
        val req = Request.Builder().url("$base/$path").header("User-Agent", "PanelClient/0.9.5 android")
            .header("X-Request-Id", Trace.id()).header("X-Hf-Sig", Trace.sign(method, path))
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .apply {
                when (method) {
                    "GET" -> get()
                    "DELETE" -> delete()
                    else -> setJsonBody(body?.toString() ?: "{}", this, "POST")
                }
            }
            .build()
        // The body of the successful response, which is decoded on return.
        var okText: String? = null
        var raised: Exception? = null
        var done = false
        try {
            Api.client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                when {
                    /* a relay reporting its upstream down: move on to the next route. */
                    base != Routes.BASE && Api.relayDown(resp.code) ->
                        throw IOException("relay $base: HTTP ${resp.code}")
                    /* the main origin itself reports down: the panel is restarting, so
                       wait and ask it once more. */
                    base == Routes.BASE && Api.relayDown(resp.code) && !restarted ->
                        throw Api.RetryMain()
                    !resp.isSuccessful -> throw Api.apiError(resp.code, raw)
                    else -> okText = raw
                }
                done = true
            }
        } catch (e: Api.RetryMain) {
            raised = e
        } catch (e: IOException) {
            raised = e
        }
        if (done) {
            Routes.worked(base)
            // okText is non-null here because done is set only after the success branch assigns
            // it.
            return json.decodeFromString(OkResponse.serializer(), okText!!)
        }
        if (raised is Api.RetryMain) {
            Log.w("PanelApi", "$base/$path: panel restarting, retry in 2 s")
            // Only one restart wait is allowed. A later down status from the main origin skips the
            // retry branch and falls to the branches after it.
            restarted = true
            delay(2000L)
            // This does not count as an attempt and does not mark the route as tried.
            continue                                             /* same route again */
        }
        Log.w("PanelApi", "$base/$path: $raised")
        lastErr = raised
        tried.add(base)
        /* race the routes not tried yet, at most twice, then give up. */
        base = if (attempts++ < 2) Routes.race(tried) else null
    }
    // lastErr is null only when Routes.current() returned no route at the start.
    throw lastErr ?: IOException("no route to the panel")
}
