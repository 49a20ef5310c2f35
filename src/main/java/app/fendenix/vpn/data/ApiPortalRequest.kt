package app.fendenix.vpn.data

import app.wrapper.j_2
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.serialization.json.c_2
import w6.s_2
import w6.u_2
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

// Tries the current route, then races the routes not yet tried (three routes at
// most); only the primary waits out a panel restart, and only once.
internal suspend fun portalRequest(path: String, method: String, token: String?, body: c_2?): PayUrl {
    // Routes already given up on during this call; Routes.race is handed them so it can pick from
    // the rest.
    val tried = mutableSetOf<String>()
    // restarting is set once and never cleared, so the two-second pause happens at most once per
    // call, even if the primary is reached again later.
    var base: String? = Routes.current(); var hops = 0; var restarting = false
    var lastError: Exception? = null
    // Through the local tunnel proxy first, when one is up.
    Api.getTunnelProxyPort()?.let { port ->
        val req = u_2()
        req.f("https://api2.northwind.example/$path")
        req.d("User-Agent", "NorthwindApp/0.9.5 android")
        req.d("X-Request-Id", Trace.id())
        req.d("X-Hf-Sig", Trace.sign(method, path))
        if (token != null) req.d("Authorization", "Bearer $token")
        when (method) {
            "GET" -> req.c()
            "DELETE" -> u_2.b(req)
            else -> setJsonBody(body?.toString() ?: "{}", req, "POST")
        }
        try {
            val through = Api.client.a()
            through.d(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
            through.b(5L)
            through.a(12L, TimeUnit.SECONDS)
            return json.a(j_2(s_2(through), req.a()).e().use { r ->
                val text = r.j?.e() ?: ""
                // A relay-down status through the tunnel becomes an IOException, so the direct
                // routes below are still tried.
                if (Api.relayDown(r.g)) throw IOException("via tunnel: HTTP ${r.g}")
                if (!r.c()) throw Api.apiError(r.g, text)
                text
            }, PayUrl.serializer())
        } catch (e: IOException) {
            Log.w("NorthwindApi", "via tunnel $path: $e")
        }
    }
    // hops 0 and 1 race for a new route; on the third failure base becomes null, so at most three
    // routes are tried.
    while (base != null) {
        val req = u_2()
        req.f("$base/$path")
        req.d("User-Agent", "NorthwindApp/0.9.5 android")
        req.d("X-Request-Id", Trace.id())
        req.d("X-Hf-Sig", Trace.sign(method, path))
        if (token != null) req.d("Authorization", "Bearer $token")
        when (method) {
            "GET" -> req.c()
            "DELETE" -> u_2.b(req)
            else -> setJsonBody(body?.toString() ?: "{}", req, "POST")
        }
        try {
            // After the pause base is unchanged, so the primary is asked again, and a second
            // relay-down status falls through to the apiError check.
            val text = j_2(Api.client, req.a()).e().use { r ->
                val text = r.j?.e() ?: ""
                if (Api.relayDown(r.g)) {
                    if (base != "https://api2.northwind.example") throw IOException("relay $base: HTTP ${r.g}")
                    if (!restarting) throw Api.RetryMain() // The primary gets one retry after a pause.
                }
                if (!r.c()) throw Api.apiError(r.g, text) else text
            }
            // Only a route that returned success is recorded.
            Routes.worked(base); return json.a(text, PayUrl.serializer())
        } catch (e: Api.RetryMain) {
            // Wait before asking the primary again.
            restarting = true; Log.w("NorthwindApi", "$base/$path: panel restarting, retry in 2 s"); delay(2000)
        } catch (e: IOException) { Log.w("NorthwindApi", "$base/$path: $e"); tried += base; base = if (hops++ < 2) Routes.race(tried) else null; lastError = e }
    }
    // A failed tunnel attempt leaves lastError null, so this message appears only when no direct
    // route was tried.
    throw lastError ?: IOException("no route to the panel")
}
