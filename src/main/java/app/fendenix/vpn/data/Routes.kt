package app.fendenix.vpn.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Picks a working route to the API when the normal host is blocked: BASE, a
 *  relay's decoy hostname, or a relay's IP. For an IP target the hostname
 *  verifier checks the certificate against that relay's decoy name. */
object Routes {
    const val BASE = "https://api2.service.example"
    const val SITE = "https://service.example"
    private const val TAG = "AppRoutes"
    private const val PREFERRED_TTL_MS = 21_600_000L
    private const val RACE_STICKY_MS = 15_000L

    data class Relay(val ip: String, val hosts: List<String>)

    private val DOMAINS = listOf(
        "decoy1.example",
        "decoy2.example",
        "decoy3.example",
        "decoy4.example",
        "decoy5.example",
        "decoy6.example",
    )
    // decoy prefix -> relay IP; each relay's hosts are built as prefix.domain.
    private val BUILTIN = listOf(
        "ae-dxb" to "203.0.113.1",
        "bg-sof" to "203.0.113.2",
        "bg-sof2" to "203.0.113.3",
        "ch-gva" to "203.0.113.4",
        "ch-zrh" to "203.0.113.5",
        "ch-zrh2" to "203.0.113.6",
        "cz-prg" to "203.0.113.7",
        "cz-prg2" to "203.0.113.8",
        "de-dus" to "203.0.113.9",
        "de-dus2" to "203.0.113.10",
        "de-dus3" to "203.0.113.11",
        "es-bcn" to "203.0.113.12",
        "es-bcn2" to "203.0.113.13",
        "fr-par" to "203.0.113.14",
        "gb-lon" to "203.0.113.15",
        "gr-skg" to "203.0.113.16",
        "hk-hkg" to "203.0.113.17",
        "hk-hkg2" to "203.0.113.18",
        "il-tlv" to "203.0.113.19",
        "it-mil" to "203.0.113.20",
        "it-mil2" to "203.0.113.21",
        "jp-tyo" to "203.0.113.22",
        "jp-tyo2" to "203.0.113.23",
        "lv-rix" to "203.0.113.24",
        "lv-rix2" to "203.0.113.25",
        "lv-rix3" to "203.0.113.26",
        "nl-mep" to "203.0.113.27",
        "nl-mep2" to "203.0.113.28",
        "nl-mep3" to "203.0.113.29",
        "pl-gdn" to "203.0.113.30",
        "pl-gdn2" to "203.0.113.31",
        "pl-gdn3" to "203.0.113.32",
        "ro-buh" to "203.0.113.33",
        "ro-buh2" to "203.0.113.34",
        "ro-buh3" to "203.0.113.35",
        "ru-mow" to "203.0.113.36",
        "sg-sin" to "203.0.113.37",
        "sg-sin2" to "203.0.113.38",
        "ua-iev" to "203.0.113.39",
        "ua-iev2" to "203.0.113.40",
        "us-lax" to "203.0.113.41",
        "us-mia" to "203.0.113.42",
        "us-mia2" to "203.0.113.43",
    ).map { (prefix, ip) -> Relay(ip, DOMAINS.map { "$prefix.$it" }) }

    @Volatile private var relays: List<Relay> = BUILTIN
    // IP -> decoy name, used for certificate validation of IP targets.
    // Refreshed by update().
    @Volatile private var ipNames: Map<String, String> = BUILTIN.associate { it.ip to it.hosts.first() }
    private var prefs: SharedPreferences? = null

    /** Hostname check that, for a relay-IP target, verifies the cert against that
     *  relay's decoy name rather than the IP. Only relaxes IP targets;
     *  other hosts still get the default verification. */
    private val verifier = HostnameVerifier { hostname, session ->
        val expected = ipNames[hostname] ?: hostname
        // Unknown hosts map to themselves, so names and unlisted IPs get the default check
        // unchanged.
        HttpsURLConnection.getDefaultHostnameVerifier().verify(expected, session)
    }

    /** Client for route probes: direct (NO_PROXY), no redirects, and the
     *  decoy-aware hostname verifier. */
    private val probeClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .hostnameVerifier(verifier)
        .build()

    /** The one route the API is *currently* known to work through (or raw BASE). */
    @Volatile private var preferred: String = BASE

    fun init(ctx: Context) {
        val sp = ctx.getSharedPreferences("fendenix", Context.MODE_PRIVATE)
        prefs = sp
        sp.getString("route_pref", null)?.let {
            preferred = it
            // A missing timestamp reads as 0, which makes the restored route stale until a race or
            // worked() refreshes it.
            preferredAt = sp.getLong("route_pref_at", 0L)
        }
    }

    private val raceLock = Mutex()

    /** Probes `base/v1/ip`: true on a 2xx response whose body contains `"ip"`. */
    internal suspend fun alive(base: String): Boolean = suspendCancellableCoroutine { cont ->
        val req = Request.Builder().url("$base/v1/ip")
            .header("User-Agent", "AppClient/0.9.5 android").build()
        val call = probeClient.newCall(req)
        // A late onFailure from the cancelled call resumes an already-cancelled continuation,
        // which is ignored.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resume(false)
            }
            override fun onResponse(call: Call, response: Response) {
                // A body that breaks off while being read counts as a dead route.
                val ok = try {
                    response.use { it.isSuccessful && it.body?.string()?.contains("\"ip\"") == true }
                } catch (e: IOException) { false }
                cont.resume(ok)
            }
        })
    }

    /** First URL that responds; the rest get cancelled. Bounded by the slowest
     *  probe instead of the sum. */
    private suspend fun firstAlive(bases: List<String>): String? {
        if (bases.isEmpty()) return null
        return coroutineScope {
            // Capacity equals the probe count, so sends never suspend once the receiver stops
            // reading after the first hit.
            val ch = Channel<String?>(bases.size)
            val jobs = bases.map { launch { ch.send(if (alive(it)) it else null) } }
            var found: String? = null
            // Null results from dead probes are skipped; the first non-null string wins and later
            // results are left unread in the buffer.
            repeat(bases.size) { if (found == null) found = ch.receive() }
            // Cancelling a job cancels its OkHttp call through invokeOnCancellation in alive().
            jobs.forEach { it.cancel() }
            found
        }
    }
    /**
     * PREFERRED_TTL_MS is 21,600,000 ms, i.e. 6 hours; older routes fall back to BASE.
     */
    private fun fresh() = System.currentTimeMillis() - preferredAt < PREFERRED_TTL_MS
    @Volatile private var preferredAt = 0L

    fun current(): String = if (preferred != BASE && fresh()) preferred else BASE

    /** The relay hostname the API is currently reached through, or null when
     *  going direct on BASE, through an IP, or when the route is stale. */
    fun relayHost(): String? {
        val p = preferred
        // IP routes are excluded because their certificate name comes from ipNames, not from the
        // route itself.
        return if (p != BASE && fresh() && !isIp(p)) p else null
    }

    /** Probes BASE and one random decoy hostname per relay at once and keeps the
     *  first that answers; if none does and [namesOnly] is false, probes the relay IPs.
     *  Candidates in [skip] are skipped. Remembers the winner. */
    suspend fun race(skip: Set<String> = emptySet(), namesOnly: Boolean = false): String? = raceLock.withLock {
        // A route that worked moments ago is reused, unless it is in [skip].
        // Sticky reuse lasts RACE_STICKY_MS (15 s), so callers queued on raceLock right behind a
        // winning race take its result instead of probing again.
        if (preferred != BASE && preferred !in skip &&
            System.currentTimeMillis() - preferredAt < RACE_STICKY_MS &&
            // With [namesOnly], an IP route is not reused.
            (!namesOnly || !isIp(preferred)))
        {
            return@withLock preferred
        }
        val shuffled = relays.shuffled()
        // Phase 1: BASE and one random decoy hostname per relay.
        val names = (listOf(BASE) + shuffled.map { "https://${it.hosts.random()}" }).filter { it !in skip }
        var best = firstAlive(names)
        // Phase 2: only if every name is dead, and the caller allows IPs,
        // fall back to relay IPs.
        if (best == null && !namesOnly) {
            // Reuses the same shuffled order so each relay's IP is tried alongside its earlier
            // hostname choice.
            val ips = shuffled.map { "https://${it.ip}" }.filter { it !in skip }
            best = firstAlive(ips)
        }
        if (best != null) worked(best)
        else Log.w(TAG, "no route: ${names.size} names${if (namesOnly) "" else " + ${shuffled.size} IPs"}")
        best
    }

    private fun isIp(base: String) = base.removePrefix("https://").all { it.isDigit() || it == '.' }
    fun worked(base: String) {
        if (base != preferred) Log.i(TAG, "API via $base")
        preferred = base
        // BASE is stored with time 0, so it never counts as fresh and current() returns BASE
        // through its own branch.
        preferredAt = if (base == BASE) 0L else System.currentTimeMillis()
        prefs?.edit()?.putString("route_pref", base)?.putLong("route_pref_at", preferredAt)?.apply()
    }

    /** A random decoy hostname from each of [count] random relays, as https bases.
     *  Built from the locally-known relays, so it keeps working when the server is
     *  unreachable. */
    fun downloadBases(count: Int = 8): List<String> {
        // Asking for more than the number of relays just returns one base per relay; relays with
        // no hosts are dropped.
        return relays.shuffled().take(count).mapNotNull { it.hosts.randomOrNull()?.let { h -> "https://$h" } }
    }

    fun getVerifier(): HostnameVerifier = verifier

    /** Replaces the relays with the servers that have an IP, using their SNIs as hosts. */
    fun update(servers: List<Server>) {
        val parsed = servers.filter { it.ip.isNotBlank() }
            .map { s -> Relay(s.ip, s.reality.snis.ifEmpty { listOf(s.reality.sni) }) }
        // An input with no usable server keeps the current relays rather than leaving none to
        // probe.
        if (parsed.isEmpty()) return
        relays = parsed // swap as a whole
        // BUILTIN entries stay so a remembered built-in IP route still verifies after the swap; on
        // a shared IP the parsed name wins because the right-hand map overrides.
        ipNames = BUILTIN.associate { it.ip to it.hosts.first() } +
            parsed.associate { it.ip to it.hosts.first() }
    }
}
