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

// Fetches the public config: through the local tunnel proxy first, then over the
// learned route, racing other routes when one fails.
internal suspend fun apiConfigRequest(
    path: String,
    method: String,
    token: String?,
    body: JsonObject?,
): PublicConfig {
    val banned = linkedSetOf<String>()
    var current: String? = Routes.current()
    var retriedMain = false

    // GET and DELETE carry no body, and every other method is sent as "POST" with the JSON body,
    // or "{}" when body is null.
    fun build(base: String): Request.Builder = Request.Builder().apply {
        url("$base/$path")
        header("User-Agent", "VpnClient/0.9.5 android")
        header("X-Request-Id", Trace.id())
        header("X-Hf-Sig", Trace.sign(method, path))
        if (token != null) header("Authorization", "Bearer $token")
        when (method) {
            "GET" -> get()
            "DELETE" -> delete()
            else -> setJsonBody(body?.toString() ?: "{}", this, "POST")
        }
    }

    val tunnelPort = Api.tunnelProxyPort
    // Tunnel first: talk to the main host through the local HTTP proxy.
    if (tunnelPort != null) {
        val builder = build(Routes.BASE)
        try {
            val client = Api.client.newBuilder()
                .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", tunnelPort)))
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .build()
            val text = client.newCall(builder.build()).execute().use { resp ->
                val code = resp.code
                val text = resp.body?.string() ?: ""
                // Relay-down on the tunnel becomes an IOException, so the direct routes below are
                // tried instead of failing.
                if (Api.relayDown(code)) throw IOException("via tunnel: HTTP $code")
                if (!resp.isSuccessful) throw Api.apiError(code, text)
                text
            }
            return json.decodeFromString(PublicConfig.serializer(), text)
        } catch (e: IOException) {
            Log.w("VpnApi", "via tunnel $path: $e")
        }
    }

    var tries = 0
    var lastError: Exception? = null
    while (current != null) {
        val base: String = current
        val builder = build(base)
        val text = try {
            Api.client.newCall(builder.build()).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // Relay-down from a non-main base is handled like a network failure, so that base
                // gets banned below.
                if (base != Routes.BASE && Api.relayDown(resp.code)) {
                    throw IOException("relay $base: HTTP ${resp.code}")
                }
                // The main host reporting relay-down means the panel is restarting:
                // wait once and retry the same route.
                if (base == Routes.BASE && Api.relayDown(resp.code) && !retriedMain) {
                    throw Api.RetryMain()
                }
                if (!resp.isSuccessful) throw Api.apiError(resp.code, text)
                text
            }
        } catch (e: Api.RetryMain) {
            // Set before retrying, so a second relay-down from the main host reaches the apiError
            // check instead of looping.
            retriedMain = true
            Log.w("VpnApi", "$base/$path: panel restarting, retry in 2 s")
            delay(2000)
            continue
        } catch (e: IOException) {
            Log.w("VpnApi", "$base/$path: $e")
            banned += base
            // At most two races for a new route, then give up.
            current = if (tries++ < 2) Routes.race(banned) else null
            lastError = e
            continue
        }
        Routes.worked(base)
        return json.decodeFromString(PublicConfig.serializer(), text)
    }

    // lastError stays null only if no request failed with an IOException, for example when
    // Routes.current() returned null.
    throw lastError ?: IOException("no route to the panel")
}
