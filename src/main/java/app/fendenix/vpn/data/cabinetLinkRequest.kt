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

// One cabinet-link request: first to the main host through the tunnel's
// local proxy, then along the routes, racing for a new one when a route fails.
suspend fun cabinetLinkRequest(
    path: String, method: String, token: String?, body: c_2?,
): CabinetLink {
    var lastErr: Exception? = null
    var main = false
    var route = Routes.current()
    var tried = 0
    // Every failed route is added here and handed to each race.
    val deadRelays = mutableSetOf<String>()
    // While the tunnel is up, ask the main host through its HTTP proxy.
    Api.getTunnelProxyPort()?.toInt()?.let { port ->
        val req = u_2()
            .f("https://api2.skylane.example/$path")
            .d("User-Agent", "Skylane/0.9.5 android")
            .d("X-Request-Id", Trace.id())
            .d("X-Hf-Sig", Trace.sign(method, path))
        if (token != null) req.d("Authorization", "Bearer $token")
        when (method) {
            "GET" -> req.c()
            "DELETE" -> req.b()
            else -> setJsonBody(body?.toString() ?: "{}", req, "POST")
        }
        try {
            val proxied = Api.client.a()
            proxied.d(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
            proxied.b(5L)
            proxied.a(12L, TimeUnit.SECONDS)
            val text = j_2(s_2(proxied), req.a()).e().use { resp ->
                val content = resp.j?.e() ?: ""
                // A relay-down code through the tunnel becomes an IOException, so the loop below
                // still runs.
                if (Api.relayDown(resp.g)) {
                    throw IOException("via tunnel: HTTP ${resp.g}")
                }
                if (!resp.c()) throw Api.apiError(resp.g, content)
                content
            }
            return json.a(text, CabinetLink.serializer())
        } catch (e: IOException) { Log.w("SkylaneApi", "via tunnel $path: $e") }
    }
    while (route != null) {
        val url = "$route/$path"
        val req = u_2()
            .f(url)
            .d("User-Agent", "Skylane/0.9.5 android")
            .d("X-Request-Id", Trace.id())
            .d("X-Hf-Sig", Trace.sign(method, path))
        if (token != null) req.d("Authorization", "Bearer $token")
        when (method) {
            "GET" -> req.c()
            "DELETE" -> req.b()
            else -> setJsonBody(body?.toString() ?: "{}", req, "POST")
        }
        val text = try {
            j_2(Api.client, req.a()).e().use { resp ->
                val content = resp.j?.e() ?: ""
                if (route != "https://api2.skylane.example" && Api.relayDown(resp.g)) {
                    throw IOException("relay $route: HTTP ${resp.g}")
                }
                // On the main host a relay-down code means the panel is
                // restarting: wait for it once.
                if (route == "https://api2.skylane.example" && Api.relayDown(resp.g) && !main) {
                    throw Api.RetryMain()
                }
                if (!resp.c()) throw Api.apiError(resp.g, content)
                content
            }
        } catch (e: Api.RetryMain) {
            // One pause for the panel, then the same route again.
            main = true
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
        return json.a(text, CabinetLink.serializer())
    }
    // The tunnel attempt never sets lastErr, so with no route at all, or a null current route, the
    // generic IOException is thrown.
    throw lastErr ?: IOException("no route to the panel")
}
