package app.fendenix.vpn.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.c_2
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

suspend fun checkoutRequest(path: String, method: String, token: String?, payload: c_2?): PayUrl =
    withContext(Dispatchers.IO) {
        val sealed = mutableSetOf<String?>()
        var target: String? = Routes.current()
        var fullSent = false
        var attempts = 0
        var lastErr: IOException? = null

        // If the tunnel is up, try the main panel through its local HTTP proxy first.
        Api.tunnelProxyPort?.let { port ->
            val req = Request.Builder()
                .url("https://api2.panel.example/$path")
                .header("User-Agent",  "ExampleClient/0.9.5 android")
                .header("X-Request-Id",  Trace.id())
                .header("X-Hf-Sig",  Trace.sign(method, path))
                .apply { 
                    if (token != null) header("Authorization",  "Bearer $token")
                    if (method == "GET") get()
                    else if (method == "DELETE") delete()
                    else post((payload?.toString() ?: "{}").toRequestBody())
                }.build()
            // Tunnel failures are not counted in attempts or added to sealed.
            try {
                // Derived from the shared client, so only the proxy and timeouts differ.
                val tunneled = Api.client.newBuilder()
                    .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1",  port.toInt())))
                    // short timeouts so a half-up tunnel fails over fast
                    .connectTimeout(5,  TimeUnit.SECONDS)
                    .callTimeout(12,  TimeUnit.SECONDS)
                    .build()
                tunneled.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // A relayDown status becomes an IOException here, so it is caught below and
                    // the direct routes are tried next.
                    if (Api.relayDown(resp.code)) throw IOException("via tunnel: HTTP ${resp.code}")
                    if (!resp.isSuccessful) throw Api.apiError(resp.code,  body)
                    return@withContext json.decodeFromString(PayUrl.serializer(), body)
                }
            } catch (e: IOException) {
                Log.w("ClientApi",  "via tunnel $path: $e")
                // fall through to the direct path
            }
        }

        while (target != null) {
            val req = Request.Builder()
                .url("$target/$path")
                .header("User-Agent",  "ExampleClient/0.9.5 android")
                .header("X-Request-Id",  Trace.id())
                .header("X-Hf-Sig",  Trace.sign(method, path))
                .apply { 
                    if (token != null) header("Authorization",  "Bearer $token")
                    if (method == "GET") get()
                    else if (method == "DELETE") delete()
                    else post((payload?.toString() ?: "{}").toRequestBody())
                }.build()
            try {
                Api.client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (target != "https://api2.panel.example" && Api.relayDown(resp.code)) {
                        throw IOException("relay $target: HTTP ${resp.code}")
                    }
                    // On the main panel, a relayDown status waits and retries only once. After
                    // that, fullSent is true and the status falls through to apiError.
                    if (target == "https://api2.panel.example" && Api.relayDown(resp.code) && !fullSent) {
                        throw Api.RetryMain()
                    }
                    if (!resp.isSuccessful) throw Api.apiError(resp.code,  body)
                    // Only a successful response is recorded as a working route.
                    Routes.worked(target)
                    return@withContext json.decodeFromString(PayUrl.serializer(), body)
                }
            } catch (e: Api.RetryMain) {
                // main panel is restarting: wait once, then retry the same route
                fullSent = true
                Log.w("ClientApi",  "$target/$path: panel restarting, retry in 2 s")
                delay(2000)
                // The retry keeps the same target and attempts count.
                continue
            } catch (e: IOException) {
                Log.w("ClientApi",  "$target/$path: $e")
                sealed += target
                // Routes.race is called only on the first two failures, so at most three direct
                // routes are tried. A null result also ends the loop.
                target = if (attempts++ < 2) Routes.race(sealed) else null
                lastErr = e
            }
        }
        // lastErr is null only when Routes.current() gave no target.
        throw lastErr ?: IOException("no route to the panel")
    }
