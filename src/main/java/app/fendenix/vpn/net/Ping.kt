package app.fendenix.vpn.net

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Round-trip measurement: TCP connect time to a host. Null = unreachable. */
object Ping {
    private fun once(host: String, port: Int): Int? = runCatching {
        Socket().use { s ->
            val t = System.nanoTime()
            // A failed connect, or none within 3000 ms, becomes null through runCatching.
            s.connect(InetSocketAddress(host, port), 3000)
            ((System.nanoTime() - t) / 1_000_000).toInt()
        }
    }.getOrNull()

    /** Best of a few attempts; null if the host never answered. */
    suspend fun measure(host: String, port: Int, attempts: Int = 2): Int? =
        withContext(Dispatchers.IO) {
            var best: Int? = null
            // Zero or negative attempts return null.
            repeat(attempts) {
                val ms = once(host, port)
                // Keeps the fastest success; for example, null then 42 gives 42.
                if (ms != null) best = if (best == null) ms else minOf(best!!, ms)
            }
            best
        }
}
