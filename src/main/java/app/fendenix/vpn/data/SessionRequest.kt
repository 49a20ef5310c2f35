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

private const val TAG = "ExampleApi"

// main panel route; a down answer from it means the panel is restarting, not a dead relay
private const val MAIN_PANEL = Routes.BASE

/**
 * One panel call for a session. Goes through the local tunnel proxy first when one is up, then
 * walks the routes starting at [Routes.current]. A network error or a down relay races for another
 * route (at most twice), a main panel answering down is waited out once, and any other non-2xx
 * answer is thrown as the panel's error.
 */
internal suspend fun sessionRequest(path: String, method: String, token: String?, body: JsonObject?): SessionResponse {
    // Called once per attempt, so every try carries a new request id and signature.
    fun build(base: String) = Request.Builder().apply {
        url("$base/$path")
        header("User-Agent", "ExampleVPN/0.9.5 android")
        header("X-Request-Id", Trace.id())
        header("X-Hf-Sig", Trace.sign(method, path))
        if (token != null) header("Authorization", "Bearer $token")
        if (method == "GET") get()
        else if (method == "DELETE") delete()
        else setJsonBody(body?.toString() ?: "{}", this, "POST")
    }
    // Routes already tried, handed to Routes.race so it picks a different one.
    val seen = LinkedHashSet<String>()
    var next: String? = Routes.current()
    var restart = false // set once the main panel answered as restarting
    var coldTries = 0
    var lastError: IOException? = null
    // Only an IOException from the tunnel falls through to the route walk; other errors propagate.
    Api.tunnelProxyPort?.let { port ->
        try {
            return Api.client.newBuilder().apply {
                proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
                connectTimeout(5, TimeUnit.SECONDS); readTimeout(12, TimeUnit.SECONDS)
            }.build().newCall(build(MAIN_PANEL).build()).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // Through the tunnel a down code becomes an IOException, so the direct routes are
                // still tried.
                if (Api.relayDown(resp.code)) throw IOException("via tunnel: HTTP ${resp.code}")
                if (!resp.isSuccessful) throw Api.apiError(resp.code, body)
                json.decodeFromString(SessionResponse.serializer(), body)
            }
        } catch (e: IOException) {
            Log.w(TAG, "via tunnel $path: $e")
        }
    }
    outer@ while (next != null) {
        val base = next
        try {
            return Api.client.newCall(build(base).build()).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // a relay answering with a down code falls through to another route
                if (base != MAIN_PANEL && Api.relayDown(resp.code))
                    throw IOException("relay $base: HTTP ${resp.code}")
                // the main panel answering down is restarting: wait it out once instead of failing
                if (base == MAIN_PANEL && Api.relayDown(resp.code) && !restart)
                    throw Api.RetryMain()
                if (!resp.isSuccessful) throw Api.apiError(resp.code, body)
                Routes.worked(base)
                json.decodeFromString(SessionResponse.serializer(), body)
            }
        } catch (e: Api.RetryMain) {
            restart = true
            Log.w(TAG, "$base/$path: panel restarting, retry in 2 s")
            // Skipping the bookkeeping below means the wait neither marks the route seen nor
            // spends a race.
            delay(2_000); continue@outer // retry the same route after the wait
        } catch (e: IOException) {
            Log.w(TAG, "$base/$path: $e"); lastError = e
        }
        seen += base
        // Races after the first two failures (coldTries 0, 1), so at most three routes; a third
        // failure ends the loop.
        next = if (coldTries++ < 2) Routes.race(seen) else null
    }
    // lastError stays null only when no route was ever tried.
    throw lastError ?: IOException("no route to the panel")
}
