package app.fendenix.vpn.data

import android.content.Context
import android.util.Log
import app.fendenix.hopfoxcore.Hopfoxcore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Automatic protocol choice: decides which transport to try first and
 * REMEMBERS per network which one worked. The decision and the memory are
 * this file; the probing leans on the Go engine.
 */
object AutoProto {
    private const val KEY = "proto_memory"
    private const val TAG = "FendeNixAuto"
    private const val PROBE_MS = 2500
    private const val MAX_FAILS = 2
    private const val TTL_MS = 7L * 24 * 3600 * 1000 // memory expires in a week
    private const val REALITY_TTL_MS = 60L * 60 * 1000

    /**
     * The transport the USER prefers, picked via the panel: "xhttp" puts XHTTP
     * first; null = automatic order (Reality first). Process memory only.
     */
    @Volatile var prefer: String? = null

    /** Short label for UI/history. */
    fun name(proto: String) = when (proto) { "awg" -> "AmneziaWG"; "xhttp" -> "XHTTP"; else -> "Reality" }

    /**
     * What to try FIRST, and where this came from.
     * Rules, in priority order:
     * 1. the user's XHTTP pick (the panel), unless this network remembered
     *    AmneziaWG or XHTTP is marked bad here;
     * 2. Reality when the server has no AmneziaWG;
     * 3. a remembered answer from this network while it is fresh;
     * 4. Reality.
     */
    suspend fun decide(ctx: Context, server: Server, net: String?): Pair<String, String> {
        val key = networkKey(net)
        val remembered = remembered(ctx, key)
        return when {
            // The panel's XHTTP pick yields to a remembered AmneziaWG win on this network, and it
            // needs a server XHTTP entry that is not marked bad here.
            remembered != "awg" && prefer == "xhttp" && server.xhttp != null && !isBad(ctx, key, "xhttp") ->
                "xhttp" to "xhttp first (panel)"
            server.awg == null -> "reality" to "no awg"
            remembered != null -> remembered to "remembered for $key"
            else -> "reality" to "reality first"
        }
    }

    /**
     * Transports that FAILED on a network, stored with the time of failure
     * under proto_bad; entries expire so a transport gets retried eventually.
     */
    private const val BAD_KEY = "proto_bad"
    /**
     * 24 h = 86,400,000 ms.
     */
    private const val BAD_TTL_MS = 24L * 3_600_000

    fun isBad(ctx: Context, key: String, proto: String): Boolean {
        // Entries are keyed as "<networkKey>|<proto>".
        val at = loadBad(ctx)[key + "|" + proto] ?: return false
        return System.currentTimeMillis() - at < BAD_TTL_MS
    }

    fun markBad(ctx: Context, key: String, proto: String, bad: Boolean) {
        val map = loadBad(ctx)
        val now = System.currentTimeMillis()
        // Expired entries are pruned on every write so the stored map does not keep growing.
        map.entries.removeAll { now - it.value > BAD_TTL_MS }
        // Clearing an entry that is not stored writes nothing, so that call's pruning is not
        // saved.
        if (bad) map[key + "|" + proto] = now else if (map.remove(key + "|" + proto) == null) return
        ctx.getSharedPreferences("fendenix", Context.MODE_PRIVATE)
            .edit().putString(BAD_KEY, json.encodeToString(badSerializer, map)).apply()
        Log.i(TAG, "$proto on $key: ${if (bad) "bad" else "ok again"}")
    }

    /**
     * Key a network by its interface kind. On cellular the kind alone is the key;
     * otherwise the last octet of an IPv4 gateway is appended ("?" when the
     * gateway is not IPv4 or is one of the node addresses).
     */
    fun networkKey(net: String?, nodeIps: Collection<String> = emptyList()): String {
        val kind = Diag.network()
        val lan = net?.takeIf { it.count { c -> c == '.' } == 3 && it !in nodeIps }
        val prefix = lan?.substringAfterLast('.') ?: "?"
        // Cellular keys ignore the gateway, so all cellular networks of one kind share memory.
        return if (kind.contains("cellular")) kind else "$kind|$prefix"
    }

    /**
     * The protocol to move to after [from] broke, or null when nothing is left
     * worth trying. The walk never goes back to where it came from, transports
     * the server has no key for are not candidates, and neither are ones marked bad.
     */
    fun next(ctx: Context, key: String, from: String, server: Server): String? {
        val order = if (prefer == "xhttp") listOf("xhttp", "reality", "awg") else listOf("reality", "xhttp", "awg")
        // An unknown from gives indexOf -1, so the walk starts as if from the first entry and
        // skips it.
        val start = order.indexOf(from).coerceAtLeast(0)
        // Walks the order cyclically starting after from and never returns from itself. For
        // example, from "awg" (index 2) checks "reality" then "xhttp".
        return (1 until order.size).map { order[(start + it) % order.size] }.firstOrNull { p ->
            when (p) {
                "xhttp" -> server.xhttp != null
                "awg" -> server.awg != null
                else -> true
            } && !isBad(ctx, key, p)
        }
    }

    /**
     * Every proto other than "awg", XHTTP included, maps to "awg".
     */
    fun other(proto: String) = if (proto == "awg") "reality" else "awg"

    /** Probe the AmneziaWG server directly; null if it didn't answer in time. */
    suspend fun probeAwg(server: Server, creds: AwgCredentials): Long? = withContext(Dispatchers.IO) {
        val awg = server.awg ?: return@withContext null
        // Any engine error yields null, the same as no answer within PROBE_MS (2500 ms).
        runCatching {
            Hopfoxcore.awgProbe(
                Hopfoxcore.awgConfig(
                    creds.privateKey, awg.serverPublicKey, server.ip, awg.port,
                    awg.jc.toLong(), awg.jmin.toLong(), awg.jmax.toLong(),
                    awg.s1.toLong(), awg.s2.toLong(),
                    awg.h1.toLong(), awg.h2.toLong(), awg.h3.toLong(), awg.h4.toLong(),
                ),
                PROBE_MS.toLong(),
            )
        }.onFailure { Log.i(TAG, "awg probe ${server.code}: $it") }.getOrNull()
    }

    /** Remember the outcome for this network; fails demote, successes promote. */
    fun remember(ctx: Context, key: String, proto: String, ok: Boolean) {
        val map = load(ctx)
        val prev = map[key]
        val entry = if (ok) {
            Mem(proto, System.currentTimeMillis(), fails = 0)
        } else if (prev?.proto == proto) {
            // A repeated failure keeps the original timestamp, so the entry still expires from its
            // first record.
            prev.copy(fails = prev.fails + 1)
        } else {
            Mem(proto, System.currentTimeMillis(), fails = 1)
        }
        map[key] = entry
        store(ctx, map)
        Log.i(TAG, "remember $key → $proto ok=$ok")
    }

    /** The remembered winner for this network, or null if memory is stale/failed. */
    fun remembered(ctx: Context, key: String): String? {
        val m = load(ctx)[key] ?: return null
        // 7 days = 604,800,000 ms.
        val fresh = System.currentTimeMillis() - m.at <= TTL_MS
        // With MAX_FAILS = 2, one failure still returns the proto and a second consecutive one
        // drops it.
        return if (fresh && m.fails < MAX_FAILS) m.proto else null
    }

    @Serializable data class Mem(val proto: String, val at: Long, val fails: Int = 0)
    private val mapSerializer = MapSerializer(
        String.serializer(), Mem.serializer(),
    )
    private fun load(ctx: Context): MutableMap<String, Mem> =
        runCatching {
            /**
             * Missing or undecodable JSON gives an empty map instead of throwing.
             */
            ctx.getSharedPreferences("fendenix", Context.MODE_PRIVATE).getString(KEY, null)
                ?.let { json.decodeFromString(mapSerializer, it).toMutableMap() }
        }.getOrNull() ?: mutableMapOf()

    private fun store(ctx: Context, map: Map<String, Mem>) {
        ctx.getSharedPreferences("fendenix", Context.MODE_PRIVATE)
            .edit().putString(KEY, json.encodeToString(mapSerializer, map)).apply()
    }

    private val badSerializer = MapSerializer(
        String.serializer(),
        Long.serializer(),
    )

    private fun loadBad(ctx: Context): MutableMap<String, Long> =
        runCatching {
            ctx.getSharedPreferences("fendenix", Context.MODE_PRIVATE).getString(BAD_KEY, null)
                ?.let { json.decodeFromString(badSerializer, it).toMutableMap() }
        }.getOrNull() ?: mutableMapOf()
}
