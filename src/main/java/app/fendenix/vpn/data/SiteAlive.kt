package app.fendenix.vpn.data

import okhttp3.Request
import java.util.concurrent.TimeUnit

private const val INTERNAL_LINK = "${Routes.SITE}/"

// HEAD against the site: a 2xx/3xx answer counts as alive, any failure as not
suspend fun siteAlive() = runCatching {
    // The short read timeout keeps the check quick; any exception, timeout included, yields false.
    val client = Api.client.newBuilder()
        .readTimeout(4, TimeUnit.SECONDS).build()
    client.newCall(Request.Builder().url(INTERNAL_LINK).method("HEAD", null).build()).execute()
        .use { it.code in 200..399 }
}.getOrDefault(false)
