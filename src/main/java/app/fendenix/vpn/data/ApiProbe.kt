package app.fendenix.vpn.data

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

// Times one request to a neutral host on a fresh, throwaway client, direct or
// through the local proxy; returns the elapsed milliseconds.
internal suspend fun probe(callTimeoutMs: Long?, viaProxyPort: Int?): Long {
    val fresh = OkHttpClient.Builder()
    fresh.proxy(Proxy.NO_PROXY)
    fresh.connectionPool(ConnectionPool(1, 1, TimeUnit.SECONDS))
    fresh.retryOnConnectionFailure(false)
    fresh.connectTimeout(8L, TimeUnit.SECONDS)
    fresh.readTimeout(8L, TimeUnit.SECONDS)
    if (callTimeoutMs != null) fresh.callTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
    // This replaces the NO_PROXY set above, so only a probe given a port goes through the local
    // proxy.
    if (viaProxyPort != null) fresh.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", viaProxyPort)))
    val client = fresh.build()
    // Timing starts once the client is built, so building it isn't counted.
    val started = System.currentTimeMillis()
    try {
        val req = Request.Builder()
        req.url("https://www.cloudflare.com/cdn-cgi/trace")
        req.header("Connection", "close")
        client.newCall(req.build()).execute().use { r ->
            if (!r.isSuccessful) error("HTTP ${r.code}")
            // The body is read so the elapsed time covers the whole response.
            r.body?.string()
        }
        return System.currentTimeMillis() - started
    } finally {
        // Release the throwaway client's connections and threads.
        client.connectionPool.evictAll()
        client.dispatcher.executorService.shutdown()
    }
}
