package app.fendenix.vpn.data

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import okhttp3.Request
import app.fendenix.vpn.data.DataHelpers.setJsonBody

/// One call against the panel. It goes through the local tunnel proxy first when one is up, then
/// over the current route. A failing route is remembered and a new one is raced, at most twice.
/// The last routing error is rethrown when no route is left.
internal suspend fun campaignRequest(path: String, method: String, token: String?, body: JsonObject?): CampaignResponse {
    val tried = mutableSetOf<String>()
    var route: String? = Routes.current()
    // the main route answering relay-down means the panel is restarting: that is waited out once,
    // 2 s later, without marking the route as tried
    var repoll = false
    // Counts races: a failure at 0 or 1 starts a new race and a failure at 2 ends the loop, so at
    // most three routes are tried, the current one plus two raced ones.
    var failovers = 0
    var lastError: IOException? = null
    // a tunnel failure falls back to the open network below
    Api.tunnelProxyPort?.let { port ->
        val request = Request.Builder()
            .url("${Routes.BASE}/$path")
            .header("User-Agent", "ExampleApp/0.9.5 android")
            .header("X-Request-Id", Trace.id())
            .header("X-Hf-Sig", Trace.sign(method, path))
        token?.let { request.header("Authorization", "Bearer $it") }
        when (method) {
            "GET" -> request.get()
            "DELETE" -> request.delete()
            else -> setJsonBody(body?.toString() ?: "{}", request, "POST")
        }
        // a derived client that reaches the panel through the tunnel's local HTTP proxy
        val builder = Api.client.newBuilder()
        builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
        builder.connectTimeout(5L, TimeUnit.SECONDS)
        builder.callTimeout(12L, TimeUnit.SECONDS)
        val proxied = builder.build()
        try {
            proxied.newCall(request.build()).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // Thrown as IOException so the catch below falls back to the open network.
                if (Api.relayDown(response.code)) throw IOException("via tunnel: HTTP ${response.code}")
                if (!response.isSuccessful) throw Api.apiError(response.code, raw)
                return json.decodeFromString(CampaignResponse.serializer(), raw)
            }
        } catch (e: IOException) {
            // not an error on its own: fall through to the open network below
            Log.w("ExampleApi", "via tunnel $path: $e")
        }
    }
    while (route != null) {
        val request = Request.Builder()
            .url("$route/$path")
            .header("User-Agent", "ExampleApp/0.9.5 android")
            .header("X-Request-Id", Trace.id())
            .header("X-Hf-Sig", Trace.sign(method, path))
        token?.let { request.header("Authorization", "Bearer $it") }
        when (method) {
            "GET" -> request.get()
            "DELETE" -> request.delete()
            else -> setJsonBody(body?.toString() ?: "{}", request, "POST")
        }
        // Reset on every pass and set only when RetryMain was caught.
        var restartSeen = false
        val failure = try {
            Api.client.newCall(request.build()).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // A relay answering relay-down counts as a routing failure and leads to failover,
                // not to an API error.
                if (route != Routes.BASE && Api.relayDown(response.code)) {
                    throw IOException("relay $route: HTTP ${response.code}")
                }
                // the main route itself answering relay-down: retry it once instead of failing over
                if (route == Routes.BASE && Api.relayDown(response.code)) {
                    // Only the first relay-down answer from the main route is waited out; a second
                    // one goes on to the status check below.
                    if (!repoll) throw Api.RetryMain()
                }
                if (!response.isSuccessful) throw Api.apiError(response.code, raw)
                Routes.worked(route)
                return json.decodeFromString(CampaignResponse.serializer(), raw)
            }
        } catch (e: Api.RetryMain) {
            restartSeen = true
            null
        } catch (e: IOException) {
            e
        }
        // A repoll neither marks the route as tried nor counts as a failover.
        if (restartSeen) {
            repoll = true
            Log.w("ExampleApi", "$route/$path: panel restarting, retry in 2 s")
            delay(2000)
            continue
        }
        // Non-null here, since the RetryMain path always continues above.
        checkNotNull(failure)
        Log.w("ExampleApi", "$route/$path: $failure")
        // The failed route is recorded so that the next race leaves it out.
        tried += route
        lastError = failure
        // at most two failovers to a newly raced route
        route = if (failovers++ < 2) Routes.race(tried) else null
    }
    // lastError is null only when no route was available from the start.
    throw lastError ?: IOException("no route to the panel")
}
