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

/** The main panel host. */
private const val BASE_URL = Routes.BASE

private fun buildRequest(
    route: String,
    path: String,
    method: String,
    token: String?,
    body: JsonObject?,
): Request {
    val b = Request.Builder().url("$route/$path").header("User-Agent", "AcmeClient/0.9.5 android")
    // Per-request id and a signature over method and path.
    b.header("X-Request-Id", Trace.id())
    b.header("X-Hf-Sig", Trace.sign(method, path))
    if (token != null) b.header("Authorization", "Bearer $token")
    when (method) {
        "GET" -> b.get()
        "DELETE" -> b.delete()
        else -> setJsonBody(body?.toString() ?: "{}", b, "POST")
    }
    return b.build()
}

/**
 * Sends one panel request and decodes its [OkResponse]:
 *  0. through the local tunnel proxy first when it is up; an I/O failure there falls back to the routes;
 *  1. starts with the current route; a route that fails is logged and remembered, and a new one is
 *     raced among the untried ones, at most twice;
 *  2. waits 2 s once when the main host answers with a relay-down status, then tries it again.
 * Throws the last I/O error, or "no route to the panel" when no route was tried.
 */
@Throws(IOException::class)
suspend fun requestWithRetry(path: String, method: String, token: String?, body: JsonObject?): OkResponse {
    // 0. through the tunnel's local HTTP proxy when it is up.
    Api.tunnelProxyPort?.let { port ->
        val req = buildRequest(BASE_URL, path, method, token, body)
        try {
            val client = Api.client.newBuilder().apply {
                proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
                connectTimeout(5L, TimeUnit.SECONDS); callTimeout(12L, TimeUnit.SECONDS)
            }.build()
            val responseBody = client.newCall(req).execute().use { r ->
                val text = r.body?.string() ?: ""
                // Thrown as IOException so the catch below logs it and the routes are tried
                // instead.
                if (Api.relayDown(r.code)) throw IOException("via tunnel: HTTP ${r.code}")
                if (!r.isSuccessful) throw Api.apiError(r.code, text)
                text
            }
            return json.decodeFromString(OkResponse.serializer(), responseBody)
        } catch (e: IOException) {
            Log.w("AcmeApi", "via tunnel $path: $e")
        }
    }

    var route: String? = Routes.current()
    val tried = mutableSetOf<String>()
    var raceCount = 0
    var restartRetried = false
    var lastError: IOException? = null
    while (true) {
        // A null route throws the last I/O error, or "no route to the panel" when Routes.current()
        // gave none and nothing was tried.
        route ?: throw lastError ?: IOException("no route to the panel")
        val req = buildRequest(route, path, method, token, body)
        val responseBody = try {
            Api.client.newCall(req).execute().use { r ->
                val text = r.body?.string() ?: ""
                // A relay that is down counts as a failed route; the main host gets one 2 s retry.
                if (route != BASE_URL && Api.relayDown(r.code)) throw IOException("relay $route: HTTP ${r.code}")
                if (route == BASE_URL && Api.relayDown(r.code) && !restartRetried) throw Api.RetryMain()
                if (!r.isSuccessful) throw Api.apiError(r.code, text)
                text
            }
        } catch (e: Api.RetryMain) {
            // Set before retrying, so the main host gets at most one 2 s wait per call; a second
            // relay-down answer goes on to the status check.
            restartRetried = true
            Log.w("AcmeApi", "$route/$path: panel restarting, retry in 2 s")
            delay(2000)
            continue
        } catch (e: IOException) {
            Log.w("AcmeApi", "$route/$path: $e")
            // Failed routes are kept so the race can skip them.
            tried += route
            route = if (raceCount++ < 2) Routes.race(tried) else null
            lastError = e
            continue
        }
        // Reached only after a successful, decoded-ready response.
        Routes.worked(route)
        return json.decodeFromString(OkResponse.serializer(), responseBody)
    }
}
