/*
 * Fetches the account record: first one try through an HTTP proxy on the loopback port in
 * Api.tunnelProxyPort when it is set, then a loop over origins starting at Routes.current().
 * Origins that fail go into a set that Routes.race uses to pick a replacement, at most twice. A
 * success is reported through Routes.worked. The base origin gets one two-second wait and retry,
 * and the last network error is rethrown once no origin remains.
 */
package app.fendenix.vpn.data

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/** Fetch the account info. Goes through the local tunnel proxy first when one is up, then tries
 *  the current route and races the other routes after each failure.
 *  Throws the last error if nothing answers. */
suspend fun meRequest(path: String, method: String, token: String?, body: JsonObject?): MeResponse {
  // Origins that threw an IOException, handed to Routes.race on each later pick.
  val failed: MutableSet<String> = mutableSetOf()
  var origin: String? = Routes.current()
  var lastError: Exception? = null

  // Never reset, so a second relay-down status from the base origin takes the normal error path.
  var retriedMain: Boolean = false
  // Races happen only while this is below 2, so at most three origins are tried: the current one
  // plus two raced.
  var attempt: Int = 0

  val tunnelProxyPort = Api.tunnelProxyPort
  if (tunnelProxyPort != null) {
    val r: Request = Request.Builder().apply {
      url("${Routes.BASE}/$path")
      header("User-Agent", "PanelClient/0.9.5 android")
      header("X-Request-Id", Trace.id())
      header("X-Hf-Sig", Trace.sign(method, path))
      if (token != null) header("Authorization", "Bearer $token")
      if (method == "GET") get()
      else if (method == "DELETE") delete()
      else DataHelpers.setJsonBody(body?.toString() ?: "{}", this, "POST")
    }.build()
    try {
      val client = Api.client.newBuilder()
        .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", tunnelProxyPort)))
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()
      val text: String = client.newCall(r).execute().use { resp: okhttp3.Response ->
        val code: Int = resp.code
        val text: String = resp.body?.string() ?: ""
        // Turned into an IOException so the catch below falls back to the routed loop.
        if (Api.relayDown(code)) throw IOException("via tunnel: HTTP $code")
        if (!resp.isSuccessful) throw Api.apiError(code, text)
        text
      }
      return json.decodeFromString(MeResponse.serializer(), text)
    } catch (e: IOException) {
      // lastError is not set here, so a tunnel failure is never the error rethrown at the end.
      Log.w("PanelApi", "via tunnel $path: $e")
    }
  }

  while (origin != null) {
    val r: Request = Request.Builder().apply {
      url("$origin/$path")
      header("User-Agent", "PanelClient/0.9.5 android")
      header("X-Request-Id", Trace.id())
      header("X-Hf-Sig", Trace.sign(method, path))
      if (token != null) header("Authorization", "Bearer $token")
      if (method == "GET") get()
      else if (method == "DELETE") delete()
      else DataHelpers.setJsonBody(body?.toString() ?: "{}", this, "POST")
    }.build()
    val text: String = try {
      Api.client.newCall(r).execute().use { resp: okhttp3.Response ->
        val code: Int = resp.code
        val text: String = resp.body?.string() ?: ""
        // For any other origin, a relay-down status counts as a dead route.
        if (origin != Routes.BASE && Api.relayDown(code)) {
          throw IOException("relay $origin: HTTP $code")
        }
        // The main origin answering like a dead relay means the panel is restarting: wait once and retry it.
        if (origin == Routes.BASE && Api.relayDown(code) && !retriedMain) throw Api.RetryMain()
        if (!resp.isSuccessful) throw Api.apiError(code, text)
        text
      }
    } catch (e: Api.RetryMain) {
      retriedMain = true
      Log.w("PanelApi", "$origin/$path: panel restarting, retry in 2 s")
      delay(2000)
      // Retries the same origin and leaves attempt unchanged.
      continue
    } catch (e: IOException) {
      Log.w("PanelApi", "$origin/$path: $e")
      failed += origin
      // Once two races are spent, next is null and the loop ends.
      val next: String? = if (attempt < 2) Routes.race(failed) else null
      attempt++
      lastError = e
      origin = next
      continue
    }
    Routes.worked(origin)
    return json.decodeFromString(MeResponse.serializer(), text)
  }
  // lastError is null here only when Routes.current() returned null.
  throw lastError ?: IOException("no route to the panel")
}
