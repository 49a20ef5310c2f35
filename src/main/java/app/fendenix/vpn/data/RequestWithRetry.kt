package app.fendenix.vpn.data

import android.util.Log
import c5.d2_2
import kotlinx.coroutines.delay
import kotlinx.serialization.json.c_2
import w6.s_2
import w6.u_2
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/** The main panel host. */
private const val BASE_URL = "https://api2.acme.example"

private fun buildRequest(
    route: String,
    path: String,
    method: String,
    token: String?,
    body: c_2?,
): d2_2 {
    val b = u_2().f("$route/$path").d("User-Agent", "AcmeClient/0.9.5 android")
    // Per-request id and a signature over method and path.
    b.d("X-Request-Id", Trace.id())
    b.d("X-Hf-Sig", Trace.sign(method, path))
    if (token != null) b.d("Authorization", "Bearer $token")
    when (method) {
        "GET" -> b.c()
        "DELETE" -> u_2.b(b)
        else -> setJsonBody(body?.toString() ?: "{}", b, "POST")
    }
    return b.a()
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
suspend fun requestWithRetry(path: String, method: String, token: String?, body: c_2?): OkResponse {
    // 0. through the tunnel's local HTTP proxy when it is up.
    Api.tunnelProxyPort?.let { port ->
        val req = buildRequest(BASE_URL, path, method, token, body)
        try {
            val client = s_2(Api.client.a().apply {
                d(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
                b(5L); a(12L, TimeUnit.SECONDS)
            })
            val responseBody = a7.j_2(client, req).e().use { r ->
                val text = r.j?.e() ?: ""
                // Thrown as IOException so the catch below logs it and the routes are tried
                // instead.
                if (Api.relayDown(r.g)) throw IOException("via tunnel: HTTP ${r.g}")
                if (!r.c()) throw Api.apiError(r.g, text)
                text
            }
            return json.a(responseBody, OkResponse.serializer())
        } catch (e: IOException) {
            Log.w("AcmeApi", "via tunnel $path: $e")
        }
    }

    var route = Routes.current()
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
            a7.j_2(Api.client, req).e().use { r ->
                val text = r.j?.e() ?: ""
                // A relay that is down counts as a failed route; the main host gets one 2 s retry.
                if (route != BASE_URL && Api.relayDown(r.g)) throw IOException("relay $route: HTTP ${r.g}")
                if (route == BASE_URL && Api.relayDown(r.g) && !restartRetried) throw Api.RetryMain()
                if (!r.c()) throw Api.apiError(r.g, text)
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
        return json.a(responseBody, OkResponse.serializer())
    }
}
