package app.fendenix.vpn.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.util.Log
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Client-side diagnostics.
 *
 * Uncaught crashes are written synchronously to SharedPreferences by the
 * installed handler and queued at the next start. Events are queued in
 * SharedPreferences together with the network type and device details.
 *
 * The queue is only sent while a token is set, so a crash is typically sent
 * at a later launch - delayed, but not lost.
 */
object Diag {
    private const val TAG = "FendeNixDiag"
    private const val KEY = "diag_queue"
    private const val MAX_QUEUE = 40

    /**
     * init must run before event(): store() reads ctx outside any runCatching.
     */
    private lateinit var ctx: Context
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private val sending = AtomicBoolean(false)

    @Volatile
    private var token: String? = null

    /** Setting a non-null token also triggers a flush of the queued events. */
    fun setToken(token: String?) {
        // Assigned before flush() so the flush sees the new token.
        Diag.token = token
        if (token != null) flush()
    }

    /** Installs the crash handler and enqueues a crash stored by the last run. */
    fun init(app: Context) {
        ctx = app.applicationContext
        installCrashHandler()
        // Crash report stored by the crash handler in the last run.
        val prefs = ctx.getSharedPreferences("fendenix", Context.MODE_PRIVATE)
        prefs.getString("crash", null)?.let { raw ->
            prefs.edit().remove("crash").apply()
            runCatching {
                // This return leaves init; a stored report that is not a JSON object is discarded.
                val obj = json.parseToJsonElement(raw).jsonObjectOrNull() ?: return
                enqueue(
                    kind = "crash",
                    nodeCode = null,
                    protocol = null,
                    details = (obj["details"] as? JsonObject) ?: JsonObject(emptyMap()),
                    at = (obj["at"] as? JsonPrimitive)?.content,
                )
            }
        }
    }

    /**
     * Records uncaught crashes. The report is written to SharedPreferences
     * synchronously, since the process dies right after; init() enqueues it at
     * the next launch.
     *
     * An exception on an OkHttp thread that is a RuntimeException with an
     * IOException in its cause chain is swallowed here instead of being passed
     * on to the previous handler, and reported as an event with swallowed=true.
     */
    private fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            if (thread.name.startsWith("OkHttp") &&
                throwable is RuntimeException &&
                generateSequence(throwable.cause) { it.cause }.any { it is IOException }
            ) {
                runCatching {
                    event(
                        "crash", null, null,
                        mapOf(
                            "thread" to thread.name,
                            "error" to throwable.toString().take(500),
                            "stack" to Log.getStackTraceString(throwable).take(4000),
                            "swallowed" to true,
                        ),
                    )
                }
                // The previous handler is not called for these, so they skip the normal crash
                // path; the event is queued asynchronously like any other.
                return@setDefaultUncaughtExceptionHandler
            }
            // A failure while saving the report still falls through to the previous handler.
            runCatching {
                val payload = buildJsonObject {
                    put("thread", JsonPrimitive(thread.name))
                    put("error", JsonPrimitive(throwable.toString().take(500)))
                    put("stack", JsonPrimitive(Log.getStackTraceString(throwable).take(4000)))
                    put("device", JsonPrimitive("${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"))
                    put("android", JsonPrimitive(android.os.Build.VERSION.RELEASE))
                    put("app", JsonPrimitive("0.9.5"))
                }
                ctx.getSharedPreferences("fendenix", Context.MODE_PRIVATE).edit()
                    .putString(
                        "crash",
                        buildJsonObject {
                            put("at", JsonPrimitive(java.time.Instant.now().toString()))
                            put("details", payload)
                        }.toString(),
                    )
                    .commit() // synchronous - the process dies right after this
            }
            // Called only after commit() has returned, so the report is on disk first.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Queues an event with device details and tries to send the queue. */
    fun event(
        kind: String,
        nodeCode: String? = null,
        protocol: String? = null,
        details: Map<String, Any?> = emptyMap(),
    ) {
        enqueue(
            kind = kind,
            nodeCode = nodeCode,
            protocol = protocol,
            details = buildJsonObject {
                // Caller keys go in first; a caller key named "device", "android", "sdk" or "app"
                // is replaced by the value below.
                details.forEach { (k, v) -> put(k, v.toJson()) }
                put("device", JsonPrimitive("${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"))
                put("android", JsonPrimitive(android.os.Build.VERSION.RELEASE))
                put("sdk", JsonPrimitive(android.os.Build.VERSION.SDK_INT))
                put("app", JsonPrimitive("0.9.5"))
            },
            at = null,
        )
        flush()
    }

    private fun enqueue(
        kind: String,
        nodeCode: String?,
        protocol: String?,
        details: JsonObject,
        at: String?,
    ) {
        val item = buildJsonObject {
            put("kind", JsonPrimitive(kind))
            nodeCode?.let { put("node_code", JsonPrimitive(it)) }
            protocol?.let { put("protocol", JsonPrimitive(it)) }
            put("network", JsonPrimitive(network()))
            // Only restored crashes pass "at", so they keep their original time, and age filtering
            // counts from it.
            put("at", JsonPrimitive(at ?: java.time.Instant.now().toString()))
            put("details", details)
        }
        synchronized(lock) {
            val current = load().toMutableList()
            current.add(item)
            // With MAX_QUEUE = 40, adding a 41st item drops the oldest one.
            while (current.size > MAX_QUEUE) current.removeAt(0) // drop oldest
            store(current)
        }
        Log.i(TAG, "queued $kind (${details.keys.take(6)})")
    }

    fun flush() {
        // Without a token nothing is sent and the queue is kept.
        val tok = token ?: return
        // Only one send runs at a time. A flush while a send is running returns at once, and its
        // items wait for the next flush. The flag is always cleared in the finally below, even on
        // an empty batch or a failed send.
        if (!sending.compareAndSet(false, true)) return // already running
        scope.launch {
            try {
                // At most 20 items per send; the rest stay queued until a later flush, such as the
                // next event or setToken.
                val batch = synchronized(lock) { load() }.take(20)
                if (batch.isEmpty()) return@launch
                val result = runCatching { Api.diag(tok, JsonArray(batch)) }
                result
                    .onSuccess {
                        synchronized(lock) {
                            val current = load()
                            // drop only what was sent - new items land at the end, and a full queue may
                            // already have dropped sent ones from the front
                            store(current.drop(current.indexOf(batch.last()) + 1))
                        }
                        Log.i(TAG, "sent ${batch.size}")
                    }
                    .onFailure { Log.w(TAG, "send failed: $it") }
            } finally {
                sending.set(false)
            }
        }
    }

    /**
     * Any read or parse failure gives an empty list, and the next store then overwrites the saved
     * queue.
     */
    private fun load(): List<JsonElement> = runCatching {
        val raw = ctx.getSharedPreferences("fendenix", Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        // Drop entries older than 7 days; entries without a parsable date are kept.
        val cutoff = java.time.Instant.now().minusSeconds(7 * 24 * 3600)
        (json.parseToJsonElement(raw) as JsonArray).filter { element ->
            val at = element.jsonObjectOrNull()?.get("at")?.let { (it as? JsonPrimitive)?.content }
            // Example: with a cutoff 7 days back, an item stamped 8 days ago is dropped, while
            // "at" = "garbage" is kept.
            if (at == null) true else runCatching { java.time.Instant.parse(at).isAfter(cutoff) }.getOrDefault(true)
        }
    }.getOrDefault(emptyList())

    private fun store(items: List<JsonElement>) {
        ctx.getSharedPreferences("fendenix", Context.MODE_PRIVATE).edit()
            .putString(KEY, JsonArray(items).toString()).apply()
    }

    private fun JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject

    private fun Any?.toJson(): JsonElement = when (this) {
        null -> JsonNull
        is JsonElement -> this
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is Map<*, *> -> buildJsonObject { forEach { (k, v) -> put(k.toString(), v.toJson()) } }
        is List<*> -> JsonArray(map { it.toJson() })
        else -> JsonPrimitive(toString().take(2000))
    }

    /** The active network: wifi / ethernet / cellular (+carrier) / vpn / other / none. */
    fun network(): String = runCatching {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No capabilities gives "none"; any exception gives "unknown".
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        // First match wins, so a network with both wifi and VPN transports reports "wifi".
        when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // Blank parts are dropped, e.g. with no operator name this gives "cellular" plus
                // the country, or just "cellular".
                listOf("cellular", tm.networkOperatorName, tm.simCountryIso)
                    .filter { !it.isNullOrBlank() }.joinToString(" ")
            }
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
    }.getOrDefault("unknown").take(48)
}
