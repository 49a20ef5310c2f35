package app.fendenix.vpn.data

import app.wrapper.j_2
import r.a_2
import w6.r_2
import w6.s_2
import w6.u_2
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

// Times one request to a neutral host on a fresh, throwaway client, direct or
// through the local proxy; returns the elapsed milliseconds.
internal suspend fun probe(callTimeoutMs: Long?, viaProxyPort: Int?): Long {
    val fresh = r_2()
    fresh.d(Proxy.NO_PROXY)
    fresh.b = a_2(1, TimeUnit.SECONDS)
    fresh.f = false
    fresh.b(8L)
    fresh.e(8L)
    if (callTimeoutMs != null) fresh.a(callTimeoutMs, TimeUnit.MILLISECONDS)
    // This replaces the NO_PROXY set above, so only a probe given a port goes through the local
    // proxy.
    if (viaProxyPort != null) fresh.d(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", viaProxyPort)))
    val client = s_2(fresh)
    // Timing starts once the client is built, so building it isn't counted.
    val started = System.currentTimeMillis()
    try {
        val req = u_2()
        req.f("https://www.cloudflare.com/cdn-cgi/trace")
        req.d("Connection", "close")
        j_2(client, req.a()).e().use { r ->
            if (!r.c()) error("HTTP ${r.g}")
            // The body is read so the elapsed time covers the whole response.
            r.j?.e()
        }
        return System.currentTimeMillis() - started
    } finally {
        // Release the throwaway client's connections and threads.
        client.e.b()
        (client.d.i() as ThreadPoolExecutor).shutdown()
    }
}
