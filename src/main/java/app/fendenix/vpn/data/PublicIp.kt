package app.fendenix.vpn.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

// The public IP of the current egress, looked up at ipify. Given a call
// timeout or a local proxy port this is a single probe that yields null on
// failure; otherwise it falls back to /v1/ip on the current route (unless it
// is the main panel) and then on the raced route.
suspend fun publicIp(
    callTimeoutMs: Long? = null,
    viaProxyPort: Int? = null
): String? = withContext(Dispatchers.IO) {
    // A new client for every call, with a one-connection pool that the finally block below
    // releases.
    val client = OkHttpClient.Builder()
        .connectionPool(ConnectionPool(1, 1, TimeUnit.SECONDS))
        .retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .proxy(Proxy.NO_PROXY)
        .hostnameVerifier(Routes.getVerifier())
        .apply {
            if (callTimeoutMs != null) {
                callTimeout(callTimeoutMs, TimeUnit.MILLISECONDS)
            }
            // This runs after the NO_PROXY default, so a given port replaces it and the probe goes
            // through the local HTTP proxy.
            if (viaProxyPort != null) {
                proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", viaProxyPort)))
            }
        }
        .build()

    try {
        // A non-2xx answer makes fetchIp return null without throwing, so only exceptions reach
        // the fallbacks.
        return@withContext try {
            fetchIp(client, "https://api.ipify.org?format=json")
        } catch (e: Exception) {
            Log.w("BrightlaneApi", "publicIp via proxy=$viaProxyPort failed: $e")
            if (viaProxyPort != null || callTimeoutMs != null) {
                return@withContext null
            }
            // Both candidates are computed before the first request, and nulls are dropped, so the
            // main panel is never asked for /v1/ip here.
            for (base in arrayOf(
                Routes.current().takeUnless { it == Routes.BASE },
                Routes.race(setOf(Routes.BASE))
            ).filterNotNull()) {

                val ip = try {
                    fetchIp(client, "$base/v1/ip")
                } catch (_: Throwable) {
                    null
                }

                if (ip != null) return@withContext ip
            }
            null
        }
    } finally {
        // Release the one-off client's idle connections and dispatcher threads
        client.connectionPool.evictAll()
        client.dispatcher.executorService.shutdown()
    }
}

private fun fetchIp(
    client: OkHttpClient,
    url: String
): String? {
    val request = Request.Builder()
        .url(url)
        .header("Connection", "close")
        .build()

    return client.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) return null
        // A missing body becomes "", which fails to decode and so counts as an exception.
        val text = resp.body?.string().orEmpty()
        json.decodeFromString(IpResponse.serializer(), text).ip
    }
}
