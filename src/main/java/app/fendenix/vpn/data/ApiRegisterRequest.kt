/*
 * Sends one registration request and decodes a RegisterResponse. It runs on Dispatchers.IO because
 * OkHttp's execute blocks the calling thread. Attempts go first through the tunnel proxy, then to
 * Routes.current(), then to origins from Routes.race, which is given every origin that has failed
 * so far. Routes.worked is told only of a direct success, and the tunnel path leaves Routes
 * untouched.
 */
package app.fendenix.vpn.data

import app.fendenix.vpn.data.DataHelpers.setJsonBody
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import okhttp3.Request
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/**
 * Cancelling the caller's coroutine also cancels the 2 s delay, which throws
 * CancellationException; that exception is not caught here.
 */
internal suspend fun registerRequest(
    path: String,
    method: String,
    token: String?,
    body: JsonElement?
): RegisterResponse = withContext(Dispatchers.IO) {

    // A set, so an origin that fails twice appears once; the whole set goes to each race.
    val tried = mutableSetOf<String>()   // origins we already failed against
    // A null current route skips the loop entirely.
    var base: String? = Routes.current()
    var restarting = false               // grace window used for the panel
    var lastError: Exception? = null
    var attempts = 0

    // First try the main panel through the local tunnel proxy, if one is running
    val localPort = Api.tunnelProxyPort
    // Only IOException is caught, so a relay-down code is rethrown as one to fall through to the
    // direct routes; a decode failure is not caught and ends the call.
    if (localPort != null) {
        try {
            val req = Request.Builder()
                .url("${Routes.BASE}/$path")
                .header("User-Agent", "Brightlane/0.9.5 android")
                .header("X-Request-Id", Trace.id())
                .header("X-Hf-Sig", Trace.sign(method, path))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .apply {
                    when (method) {
                        "GET" -> get()
                        "DELETE" -> delete()
                        else -> setJsonBody(body?.toString() ?: "{}", this, "POST")
                    }
                }
                .build()

            // newBuilder keeps Api.client's settings but adds the proxy, a 5 s connect timeout and
            // a 12 s limit on the whole call.
            val tunneled = Api.client.newBuilder()
                .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", localPort)))
                .connectTimeout(5, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
                .build()

            // use closes the response even when a throw leaves the block.
            val txt = tunneled.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (Api.relayDown(resp.code)) throw IOException("via tunnel: HTTP ${resp.code}")
                if (!resp.isSuccessful) throw Api.apiError(resp.code, text)
                text
            }
            // return@withContext leaves the whole function with the decoded value.
            return@withContext json.decodeFromString(RegisterResponse.serializer(), txt)
        } catch (e: IOException) {
            Log.w("BrightlaneApi", "via tunnel $path: $e")
        }
    }

    // The loop ends by returning a result, by a throw that is not caught, or by base becoming
    // null.
    while (base != null) {
        try {
            val request = Request.Builder()
                .url("$base/$path")
                .header("User-Agent", "Brightlane/0.9.5 android")
                .header("X-Request-Id", Trace.id())
                .header("X-Hf-Sig", Trace.sign(method, path))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .apply {
                    when (method) {
                        "GET"    -> get()

                        "DELETE" -> delete()

                        else     -> setJsonBody(body?.toString() ?: "{}", this, "POST")
                    }
                }
                .build()

            // The plain client is used here, without the proxy and the tighter timeouts of the
            // tunnel call.
            val responseText = Api.client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()

                // A relay that is down is a transport failure: try the next origin
                if (base != Routes.BASE && Api.relayDown(resp.code)) {
                    throw IOException("relay $base: HTTP ${resp.code}")
                }

                // The panel itself being down gets one grace retry after 2 s
                if (base == Routes.BASE && Api.relayDown(resp.code) && !restarting)
                    // restarting is never reset, so this grace retry happens once per call; it is
                    // not counted in attempts and does not add the panel to tried.
                    throw Api.RetryMain()

                // Errors from Api.apiError are not retried unless they are IOExceptions, which
                // send the loop to the next origin.
                if (!resp.isSuccessful) throw Api.apiError(resp.code, text)

                text
            }

            // This is recorded before decoding, so an unparseable body still marks this origin as
            // worked.
            Routes.worked(base)
            return@withContext json.decodeFromString(RegisterResponse.serializer(), responseText)
        } catch (_: Api.RetryMain) {
            restarting = true
            Log.w("BrightlaneApi", "$base/$path: panel restarting, retry in 2 s")
            delay(2_000L)
            // loop continues within the same origin
        } catch (e: IOException) {
            Log.w("BrightlaneApi", "$base/$path: $e")
            // The panel base can be added here too, for example after a connection failure, and is
            // then handed to later races.
            tried += base
            lastError = e
            // Failures with attempts 0 and 1 each race a new origin; the third sees 2 and stops,
            // so at most three origins are tried. A null from race also ends the loop.
            base = if (attempts++ < 2) Routes.race(tried) else null
        }
    }

    // lastError is null only when Routes.current() returned null and nothing was tried.
    throw lastError ?: IOException("no route to the panel")
}
