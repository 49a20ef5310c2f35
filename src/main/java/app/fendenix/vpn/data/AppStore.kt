/*
 * Keeps the app's whole UI state in one StateFlow and persists the account, settings, server list
 * and panel tuning in one private SharedPreferences file. init restores all of that, starts the
 * background loops, and then connects, shows a gate or activates a new install. Once a second,
 * tick turns the native core's cumulative traffic counters into per-second deltas and feeds a
 * 30-slot ring watchdog. The watchdog escalates through quick checks, reachability probes and
 * stall() to stallNext. stallNext alternates between reconnecting the same location and moving to
 * another one, and tries a protocol switch on the third step. Payments, campaigns, the account and
 * server refreshes go through Api, and each result is written back into the state and prefs.
 */
package app.fendenix.vpn.data

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log
import app.fendenix.hopfoxcore.Hopfoxcore
import app.fendenix.vpn.vpn.FendeNixVpnService
import app.fendenix.vpn.vpn.TunnelConfig
import app.fendenix.vpn.vpn.XrayConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.security.MessageDigest
import java.time.OffsetDateTime
import kotlin.math.max

/**
 * Building an instance reads prefs and launches the loops at once, so each instance runs its own
 * set of loops.
 */
class AppStore(internal val app: Application) {

    /**
     * resetAll clears this whole file, including lastRunVersion and the cached server list.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences("fendenix", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed child from cancelling the loops. Main.immediate runs launched
     * blocks on the main thread, so the plain var fields below are read and written there, apart
     * from code moved off with withContext or async(IO).
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Internal so code in the same module, such as the tunnel state collector, can write it;
     * others get the read-only view below.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    // Saved tunnel credentials.
    internal var credentials: Credentials? = prefs.getString("credentials", null)?.let {
        // Unreadable or outdated JSON becomes null, so ensureCredentials asks the panel again
        // instead of failing at startup.
        runCatching { json.decodeFromString(Credentials.serializer(), it) }.getOrNull()
    }

    // The last config fetched while online.
    @Volatile private var publicConfig: PublicConfig? = null
    // Panel-pushed xmux tuning (JSON), saved with the server list.
    @Volatile var panelXmux: String? = null
    // Panel-pushed layering mode, saved with the server list.
    @Volatile var panelLayer: String? = null
    /**
     * Written by onForeground and onBackground.
     */
    @Volatile var foreground: Boolean = false

    /**
     * autoSwitch refuses to run while this is true and sets it when it switches, so a connection
     * gets at most one automatic protocol switch until it is cleared again.
     */
    internal var autoSwitched = false
    /**
     * Epoch ms when ensureCredentials forced a first AWG address; awaitAwgPeer waits against it,
     * and 0 means no wait.
     */
    private var awgIssuedAt = 0L
    /**
     * Set only by user-started connects (attempt 0), never by automatic reconnects.
     */
    internal var campaignAfterUp = false
    /**
     * Records whether the visible campaign gate came from app launch, so that dismissing or ending
     * it can auto-connect.
     */
    private var campaignFromLaunch = false
    /**
     * The newest connect or disconnect coroutine; each new one receives the previous job rather
     * than cancelling it here.
     */
    private var connectJob: Job? = null
    /**
     * toggle compares against this to drop a second tap within 1.5 s.
     */
    internal var connectingSince = 0L
    /**
     * stallNext reads this: before the first successful connection it relocates on every step
     * instead of reconnecting in place.
     */
    internal var everUp = false
    internal var failedReconnects = 0
    private var homeIpJob: Job? = null
    /**
     * Cumulative core counter at the previous tick; tick subtracts it to get the bytes of the last
     * second.
     */
    internal var lastDown = 0L
    /**
     * Time of the last no_traffic report; throttles both the quick check and the 15 s detector.
     */
    private var lastNoTraffic = 0L
    /**
     * Limits probe-triggered stalls to one per 120 s.
     */
    private var lastProbeFail = 0L
    /**
     * Spaces quick checks at least 30 s apart; a passing check moves it back 20 s.
     */
    private var lastQuick = 0L
    /**
     * Set when a quick check passes under heavy upload; keeps the 15 s detector quiet for 15 s
     * afterwards.
     */
    private var lastQuickOk = 0L
    /**
     * Time of the last escalation step; it gates the stall cooldowns and resets the escalation
     * after 15 min of quiet.
     */
    internal var lastStall = 0L
    internal var lastUp = 0L
    private var payWatch: Job? = null
    // Consecutive reachability-probe failures.
    private var probeFails = 0
    private var probeJob: Job? = null
    private var quickJob: Job? = null
    internal var raceAwg: Deferred<Long>? = null
    internal var sinceConnect = 0
    /**
     * Escalation step count; odd steps reconnect in place and even steps move location.
     */
    internal var stalls = 0
    private var toastJob: Job? = null
    private var updateJob: Job? = null
    /**
     * Next ring slot to overwrite; the newest sample sits just before it.
     */
    private var winPos = 0

    init {
        val account = prefs.getString("account", null)?.let {
            runCatching { json.decodeFromString(Account.serializer(), it) }.getOrNull()
        } ?: Account()
        val settings = prefs.getString("settings", null)?.let {
            runCatching { json.decodeFromString(AppSettings.serializer(), it) }.getOrNull()
        } ?: AppSettings()
        val servers = prefs.getString("servers", null)?.let {
            runCatching { json.decodeFromString(ListSerializer(Server.serializer()), it) }.getOrNull()
        } ?: emptyList()
        // Warm the route table and the panel tuning from the cached server list.
        if (servers.isNotEmpty()) {
            // Routes and the panel tuning come back only together with a cached list, so tuning is
            // never applied without servers.
            Routes.update(servers)
            AutoProto.prefer = prefs.getString("prefer", null)
            panelXmux = prefs.getString("xmux", null)
            panelLayer = prefs.getString("layer", null)
        }
        update {
            it.copy(
                account = account,
                settings = settings,
                servers = servers,
                selectedId = prefs.getString("selected", "") ?: "",
                favorites = prefs.getStringSet("favorites", emptySet()) ?: emptySet(),
                recent = prefs.getString("recent", "")!!.split(",").filter { r -> r.isNotBlank() },
            )
        }
        Trace.init(app)
        Diag.init(app)
        Routes.init(app)
        // Diagnostics are tagged with the restored device token before any event is sent.
        Diag.setToken(account.deviceToken)
        // The service reads this static flag, so it must mirror the saved setting before any
        // connect.
        FendeNixVpnService.killSwitch = settings.killSwitch

        // Trial amount shows from disk immediately, then refreshes live.
        update { it.copy(trialOffer = prefs.getInt("trialOffer", 30)) }
        // Only unactivated installs need the trial offer; a failed fetch leaves the stored value
        // on screen.
        if (!account.activated) scope.launch {
            runCatching { Api.config() }.onSuccess { cfg ->
                publicConfig = cfg
                prefs.edit().putInt("trialOffer", cfg.trialDays).apply()
                update { it.copy(trialOffer = cfg.trialDays) }
            }
        }

        // New app version installed: tell the user once.
        val lastRun = prefs.getString("lastRunVersion", null)
        // A null value means nothing has run since install or the last resetAll, so no update
        // toast appears; any other stored version triggers it once.
        if (lastRun != null && lastRun != "0.9.5") {
            scope.launch {
                delay(1500)
                showToast("Sample App updated to 0.9.5")
            }
        }
        // Written after the comparison above, so the toast shows on the first launch after the
        // version changes.
        prefs.edit().putString("lastRunVersion", "0.9.5").apply()

        startLoops()
        refreshHomeIp()

        // refreshAll runs first so the plan and campaign are current. The order is: a launch
        // campaign, else the promo gate for free plans, else auto-connect.
        if (account.activated) scope.launch {
            refreshAll()
            if (!showCampaign(true)) {
                if (ui.effectivePlan == Plan.free) {
                    update { it.copy(promoGate = true) }
                } else if (ui.settings.autoConnect) {
                    connect()
                }
            }
        } else if (lastRun != null) {
            // Installed before but not activated: activate silently.
            scope.launch {
                // Failures are only logged; the user stays unactivated until another activate call
                // succeeds.
                runCatching { activate() }
                    .onFailure { Log.w("SampleStore", "auto-activate: $it") }
            }
        }
    }

    /**
     * Key under which AutoProto records bad and remembered protocols.
     */
    internal var autoKey = ""
    /**
     * Cleared by stallNext before a relocation that happens before the first successful
     * connection.
     */
    internal val raceTried: MutableSet<String> = LinkedHashSet()
    /**
     * Transport in use: "awg" probes directly, while every other value goes through
     * XrayConfig.HTTP_PORT.
     */
    internal var activeProto = "reality"
    // Per-second traffic samples, 30 s ring.
    private val winRx = LongArray(30)
    private val winTx = LongArray(30)
    // Locations already tried during the current stall sequence.
    internal val stallTried: MutableSet<String> = LinkedHashSet()
    internal val MAX_RECONNECTS = 8

    /**
     * Each read is a fresh snapshot, so two reads in one method can see different states if an
     * update runs in between.
     */
    internal val ui: UiState get() = _state.value

    /**
     * MutableStateFlow.update retries the block on a concurrent change, so the block must stay
     * free of side effects.
     */
    private inline fun update(block: (UiState) -> UiState) {
        _state.update(block)
    }

    /**
     * SHA-256 of a fixed prefix joined to the Android ID, as 64 lowercase hex characters; null
     * when the ID is missing or blank or any step throws.
     */
    private fun deviceHash(): String? = runCatching {
        val androidId = Settings.Secure.getString(app.contentResolver, "android_id")
        if (androidId != null && !androidId.isBlank()) {
            MessageDigest.getInstance("SHA-256")
                .digest("sample-trial-v1|$androidId".toByteArray(Charsets.UTF_8))
                .joinToString("") { b -> String.format("%02x", b) }
        } else {
            null
        }
    }.getOrNull()

    internal suspend fun ensureCredentials(force: Boolean = false): Credentials {
        // Returns the cache unless there is none, or force is set and the cached AWG address is
        // empty. Example: force=true with an address already present still returns the cache
        // without a request.
        if (credentials != null && !(force && credentials?.awg?.address.isNullOrEmpty())) return credentials!!
        // Throws IllegalStateException before activation, so callers need a device token first.
        val token = ui.account.deviceToken ?: error("not activated")
        // Read before setCredentials replaces the cache, so it describes the old credentials.
        val freshNeeded = credentials?.awg?.address.isNullOrEmpty()
        val creds = Api.credentials(token, force)
        setCredentials(creds)
        // Only the first issue of an AWG address starts the wait in awaitAwgPeer.
        if (force && freshNeeded) awgIssuedAt = System.currentTimeMillis()
        return creds
    }

    suspend fun freshConfig(): PublicConfig {
        // A slow or failing panel is capped at 6 s; the fallback is the last fetched config, then
        // a minimal one built from the displayed trial offer.
        val fetched = withTimeoutOrNull(6_000) { runCatching { Api.config() }.getOrNull() }
        if (fetched != null) {
            publicConfig = fetched
            return fetched
        }
        return publicConfig ?: PublicConfig(trialDays = ui.trialOffer)
    }

    // A freshly issued AmneziaWG address needs a moment before the node accepts it.
    internal suspend fun awaitAwgPeer() {
        val issued = awgIssuedAt
        // Example: an address issued 2 s ago leaves 4000 ms to wait; awgIssuedAt 0 or an age over
        // 6 s skips the delay.
        val remaining = 6_000 - (System.currentTimeMillis() - issued)
        if (issued > 0 && remaining > 0) {
            Log.i("SampleStore", "awg address is fresh, waiting $remaining ms for the node")
            delay(remaining)
        }
    }

    // Asks for the public IP through the tunnel; an answer equal to the home IP only
    // counts when it is the expected address.
    internal suspend fun exitIpThroughTunnel(
        proto: String,
        quick: Boolean = false,
        shortTimeout: Boolean = false,
        retry: Boolean = false,
        expectedIp: String? = null,
    ): String? {
        // Two attempts unless this is a quick check without retry: quick+retry gives 2, non-quick
        // gives 2, quick alone gives 1.
        val attempts = if ((quick && retry) || !quick) 2 else 1
        for (i in 0 until attempts) {
            // AWG routes the device itself, so the lookup goes direct; the Xray transports are
            // asked through their local HTTP proxy port.
            val port = if (proto == "awg") null else XrayConfig.HTTP_PORT
            // 5000 ms only when neither quick nor shortTimeout is set, otherwise 4000 ms.
            val timeout = if (!quick && !shortTimeout) 5000L else 4000L
            val ip = Api.publicIp(port, timeout)
            // An answer equal to the home IP means traffic bypassed the tunnel, unless the caller
            // expected exactly that address.
            if (ip != null && (ip != ui.homeIp || ip == expectedIp)) return ip
            // With two attempts there is a single 600 ms pause between them.
            if (i < attempts - 1) delay((i + 1) * 600L)
        }
        return null
    }

    // Switches an automatic-protocol session to the next protocol candidate, once per connection.
    // Returns true when a switch happened.
    private fun autoSwitch(reason: String): Boolean {
        val s = ui.selectedServer ?: return false
        // Only while connected with the Automatic protocol and before any switch this connection.
        if (ui.settings.protocol != Protocol.Automatic || autoSwitched || !ui.connection.isUp) return false
        val current = activeProto
        // AWG is marked bad for this key before the next candidate is chosen.
        if (current == "awg") AutoProto.markBad(app, autoKey, "awg", true)
        val next = AutoProto.next(app, autoKey, current, s) ?: return false
        autoSwitched = true
        Log.w("SampleStore", "auto switch $current → $next: $reason")
        AutoProto.remember(app, autoKey, current, false)
        Diag.event("auto_switch", s.code, current, diagSnapshot(mapOf("to" to next, "reason" to reason)))
        showToast("Switched to ${AutoProto.name(next)}: ${AutoProto.name(current)} is not passing traffic on this network")
        // attempt 1 keeps campaignAfterUp untouched, because this is not a user tap.
        connect(s.id, next, 1)
        return true
    }

    /**
     * extra comes first in the sum, so any fixed key with the same name overrides the caller's
     * value.
     */
    private fun diagSnapshot(extra: Map<String, Any?>): Map<String, Any?> = extra + mapOf(
        "since_connect_s" to sinceConnect,
        "session_rx" to ui.sessionDown,
        "session_tx" to ui.sessionUp,
        "exit_ip" to ui.exitIp,
        "home_ip" to ui.homeIp,
        "ping_ms" to ui.selectedServer?.let { ui.ping(it) },
        "awg_handshake_age_s" to Hopfoxcore.awgHandshake().let { hs ->
            if (hs > 0L) System.currentTimeMillis() / 1000 - hs else null
        },
        "probe_fails" to probeFails,
        "layer" to layerStats(),
    )

    internal fun layerStats(): Any? {
        // null when the core throws or returns an empty string; otherwise the text must parse as
        // JSON, or the result is null again.
        val stats = runCatching { Hopfoxcore.layerStats() }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching { json.parseToJsonElement(stats) }.getOrNull()
    }

    /**
     * startActivity throws when no activity handles the URL; that case shows a toast and returns
     * false.
     */
    internal fun openInBrowser(url: String): Boolean =
        runCatching {
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure {
            showToast("No browser found to open the page")
        }.isSuccess

    private suspend fun openPayment(url: String) {
        var target = url
        // Without a tunnel the site may be unreachable: go through a relay host then.
        if (!ui.connection.isUp && target.startsWith("${Routes.SITE}/pay/go/")) {
            if (!Api.siteAlive()) {
                val relay = Api.siteRelay()
                if (relay != null) {
                    target = target.replace("${Routes.SITE}/pay/go/", "$relay/v1/pay/go/")
                }
            }
        }
        // No browser means no payment, so no polling starts.
        if (!openInBrowser(target)) return
        // Only one poll runs; a new payment replaces the previous watcher.
        payWatch?.cancel()
        // Poll the account for up to 10 minutes until the payment lands.
        payWatch = scope.launch {
            // 120 rounds of 5 s give a 10-minute window; it stops early as soon as the plan string
            // becomes "premium".
            repeat(120) {
                delay(5_000)
                refreshMe()
                if (ui.account.plan == "premium") {
                    showToast("Premium is active. Thank you!")
                    refreshCampaign()
                    refreshServers()
                    return@launch
                }
            }
        }
    }

    internal fun protocolFor(s: Server): String =
        when {
            // A server lacking the chosen transport falls back to reality, and so does the
            // Automatic setting.
            ui.settings.protocol == Protocol.AmneziaWG && s.awg != null -> "awg"
            ui.settings.protocol == Protocol.XHTTP && s.xhttp != null -> "xhttp"
            else -> "reality"
        }

    internal fun pushRecent(id: String) {
        // Moves id to the front and keeps four. Example: [a,b,c,d] plus c gives [c,a,b,d];
        // [a,b,c,d] plus e gives [e,a,b,c].
        val recent = (listOf(id) + ui.recent.filter { it != id }).take(4)
        prefs.edit().putString("recent", recent.joinToString(",")).apply()
        update { it.copy(recent = recent) }
    }

    private fun quickCheck(tx6: Long, details: Map<String, Any?>) {
        // The hop id is captured so that a result arriving after a reconnect is discarded below.
        val hop = ui.hopId
        val ping = ui.selectedServer?.let { ui.ping(it) } ?: 0
        // Heavy upload gets 8 s; otherwise ten times the ping, clamped to 3.5–8 s. Example: ping
        // 120 gives 3500 ms, ping 500 gives 5000 ms, and no ping gives 3500 ms.
        val limit = if (tx6 >= 64_000L) 8_000L else (ping * 10L).coerceIn(3_500L, 8_000L)
        quickJob = scope.launch {
            val proto = activeProto
            val result = runCatching {
                withTimeout(limit) {
                    Api.probe(if (proto == "awg") null else XrayConfig.HTTP_PORT, limit)
                }
            }
            // Acts only if the tunnel is still up on the same hop that was measured.
            if (ui.connection.isUp && ui.hopId == hop) {
                result.onSuccess { ms ->
                    if (tx6 >= 64_000L) lastQuickOk = System.currentTimeMillis()
                    // Moving the mark 20 s back lets the watchdog run another quick check after 10
                    // s instead of 30 s.
                    lastQuick = System.currentTimeMillis() - 20_000
                    Log.i("SampleStore", "quick check: tunnel answers in $ms ms, not a stall")
                }
                result.exceptionOrNull()?.let { e ->
                    val now = System.currentTimeMillis()
                    // At most one quick-check stall per 30 s; it shares lastNoTraffic with the 15
                    // s detector.
                    if (now - lastNoTraffic >= 30_000L) {
                        lastNoTraffic = now
                        Diag.event(
                            "no_traffic",
                            ui.selectedServer?.code,
                            proto,
                            diagSnapshot(details + mapOf("quick" to true, "probe_error" to e.toString())),
                        )
                        stall("no traffic for 6 s")
                    }
                }
            }
        }
    }

    // Races the current path against its sibling transport and a few other locations;
    // returns the path that answered first.
    internal suspend fun racePaths(server: Server, proto: String, uuid: String): Pair<Server, String>? {
        // The current path goes first; a winning index of 0 therefore means the path in use still
        // works.
        val paths = arrayListOf(server to proto)
        val sibling = when {
            proto == "reality" && server.xhttp != null -> "xhttp"
            // From xhttp the sibling is always reality; awg has no sibling.
            proto == "xhttp" -> "reality"
            else -> null
        }
        // A sibling AutoProto has marked bad for this key is left out of the race.
        if (sibling != null && !AutoProto.isBad(app, autoKey, sibling)) paths.add(server to sibling)
        if (ui.settings.switchLocation) {
            // Up to three other unlocked locations with a known ping that this stall sequence has
            // not tried yet, in ping order.
            val others = ui.serversByPing.filter {
                it.id != server.id && !ui.isLocked(it) && ui.ping(it) != null && it.id !in stallTried
            }.take(3)
            val xhttpFirst = proto == "xhttp"
            // Other locations go in two passes, current transport family first. Example: reality
            // on A with others B (xhttp) and C gives [A reality, A xhttp, B reality, C reality, B
            // xhttp].
            for (xhttp in listOf(xhttpFirst, !xhttpFirst)) {
                if (xhttp) {
                    for (other in others.filter { it.xhttp != null }) paths.add(other to "xhttp")
                } else {
                    for (other in others) paths.add(other to "reality")
                }
            }
        }
        // TestBreak can replace the server and the id used for each path before its config is
        // built.
        val configs = paths.map { (pathServer, pathProto) ->
            XrayConfig.build(
                TunnelConfig(
                    TestBreak.server(app, pathServer),
                    if (TestBreak.on(app, pathProto)) "00000000-0000-4000-8000-000000000000" else uuid,
                    pathProto,
                    "",
                    "",
                )
            )
        }
        val started = System.currentTimeMillis()
        // Blocking native call, kept off the main dispatcher. Configs go as one JSON string array.
        val answer = withContext(Dispatchers.IO) { raceConfigs(configs) }
        // Every raced location counts as tried, winner included, so later relocations skip them.
        stallTried.addAll(paths.map { it.first.id })
        // Expects a JSON object with an integer "index"; a null answer, bad JSON or a missing key
        // gives -1.
        val index = runCatching {
            json.parseToJsonElement(answer!!).jsonObject["index"]!!.jsonPrimitive.int
        }.getOrDefault(-1)
        if (index >= 0 && index < paths.size) {
            val (winner, winnerProto) = paths[index]
            Log.i("SampleStore", "race: ${winner.code} $winnerProto answered (path ${index + 1} of ${paths.size}) $answer")
            // Only wins by a different path are reported as race_win.
            if (index > 0) {
                Diag.event(
                    "race_win",
                    winner.code,
                    winnerProto,
                    mapOf("paths" to paths.size, "index" to index, "from" to "${server.code} $proto"),
                )
            }
            return paths[index]
        }
        Log.w("SampleStore", "race: ${paths.size} paths, none answered ($answer)")
        Diag.event(
            "race_none",
            server.code,
            proto,
            mapOf("paths" to paths.size, "elapsed_ms" to System.currentTimeMillis() - started),
        )
        return null
    }

    /**
     * Without a device token nothing is reported; null fields go to the store-level reportSession
     * as empty strings, and the send does not block the caller.
     */
    internal fun reportSession(node: String?, event: String?, reason: String? = null, proto: String?) {
        val token = ui.account.deviceToken ?: return
        scope.launch { reportSession(this@AppStore, token, node ?: "", event ?: "", reason, proto) }
    }

    private fun runProbe(force: Boolean) {
        // Single flight: a probe still running swallows new requests.
        if (probeJob?.isActive == true) return
        probeJob = scope.launch {
            val probeProto = activeProto
            val result = runCatching { Api.probe(if (probeProto == "awg") null else XrayConfig.HTTP_PORT) }
            if (ui.connection.isUp) {
                // Results that come back after the tunnel dropped are ignored, so they neither
                // reset nor raise the count.
                if (result.isSuccess) probeFails = 0
                result.exceptionOrNull()?.let { e ->
                    probeFails++
                    val now = System.currentTimeMillis()
                    // Stalls on two consecutive failures, or on one when forced, and at most once
                    // per 120 s.
                    if ((probeFails >= 2 || force) && now - lastProbeFail > 120_000L) {
                        lastProbeFail = now
                        Diag.event("probe_fail", ui.selectedServer?.code, probeProto, diagSnapshot(mapOf("error" to e.toString())))
                        stall("reachability check failed twice")
                    }
                }
            }
        }
    }

    internal fun setAccount(account: Account) {
        // Persisted before publishing; Diag follows the token, including a null one.
        prefs.edit().putString("account", json.encodeToString(Account.serializer(), account)).apply()
        update { it.copy(account = account) }
        Diag.setToken(account.deviceToken)
    }

    private fun setCredentials(creds: Credentials?) {
        credentials = creds
        val editor = prefs.edit()
        // Passing null deletes the saved key, so ensureCredentials fetches new credentials on its
        // next call.
        if (creds == null) editor.remove("credentials")
        else editor.putString("credentials", json.encodeToString(Credentials.serializer(), creds))
        editor.apply()
    }

    internal fun showCampaign(fromLaunch: Boolean): Boolean {
        val c = ui.campaign ?: return false
        // The campaign must be live, allowed for this entry point (onLaunch or afterConnect), and
        // not already on screen. Showing it hides the promo gate.
        if (campaignLive(c) && (!fromLaunch || c.onLaunch) && (fromLaunch || c.afterConnect) && !ui.campaignGate) {
            campaignFromLaunch = fromLaunch
            update { it.copy(promoGate = false, campaignGate = true) }
            return true
        }
        return false
    }

    // Traffic stalled: rate-limited entry into the reconnect escalation.
    private fun stall(reason: String) {
        val s = ui.selectedServer ?: return
        val now = System.currentTimeMillis()
        // The cooldown matches the exact reason text: 120 s for the 15 s no-traffic detector, 30 s
        // for everything else.
        val cooldown = if (reason == "no traffic for 15 s") 120_000 else 30_000
        if (ui.connection.isUp && now - lastStall >= cooldown) {
            // A long quiet period starts the escalation over.
            if (now - lastStall > 900_000L) {
                stalls = 0
                stallTried.clear()
            }
            stallNext(s, reason)
        }
    }

    internal fun stallNext(s: Server, reason: String) {
        stalls++
        lastStall = System.currentTimeMillis()
        // If the transport in use is marked bad, AutoProto.other replaces it for this step.
        val proto = if (AutoProto.isBad(app, autoKey, activeProto)) AutoProto.other(activeProto) else activeProto
        // Third step: with the Automatic protocol, switching protocol takes priority. Otherwise
        // step 3 falls through to a reconnect in place.
        if (stalls == 3 && everUp && autoSwitch(reason)) return
        // Odd steps reconnect the same location; even steps move to another one.
        if (stalls % 2 == 1 && everUp) {
            Log.w("SampleStore", "stall #$stalls ($reason): reconnecting ${s.code} $proto")
            Diag.event("auto_reconnect", s.code, proto, diagSnapshot(mapOf("step" to stalls, "reason" to reason)))
            if (stalls == 1) showToast("Reconnecting: traffic stalled")
            connect(s.id, proto, 1)
            return
        }
        stallTried.add(s.id)
        // With location switching off the list is empty, so best falls back to the current
        // location.
        val others = if (!ui.settings.switchLocation) emptyList()
            else ui.servers.filter { c -> c.id != s.id && !ui.isLocked(c) && ui.ping(c) != null }
        val untried = others.filter { it.id !in stallTried }
        // Once every candidate has been tried, the set restarts with only the current location and
        // all others become eligible again.
        val candidates = if (untried.isEmpty()) {
            stallTried.clear()
            stallTried.add(s.id)
            others
        } else {
            untried
        }
        // The non-null assertion relies on the filter above, which keeps only servers with a ping.
        val best = candidates.minByOrNull { ui.ping(it)!! } ?: s
        Log.w("SampleStore", "stall #$stalls ($reason): moving ${s.code} → ${best.code}")
        Diag.event("auto_reconnect", s.code, proto, diagSnapshot(mapOf("step" to stalls, "reason" to reason, "to_node" to best.code)))
        // Before the first successful connection: attempt 2, with race state cleared and a null
        // protocol under Automatic, so the choice starts fresh.
        if (!everUp) {
            if (best.id != s.id) showToast("Trying another location…")
            raceTried.clear()
            raceAwg = null
            connect(best.id, if (ui.settings.protocol == Protocol.Automatic) null else proto, 2)
            return
        }
        if (best.id != s.id) showToast("Switching location: traffic stalled")
        connect(best.id, proto, 1)
    }

    private fun startLoops() {
        // 1 s tick: traffic counters and the watchdog.
        scope.launch { while (true) { delay(1000); tick() } }
        // Check for app updates shortly after start, then every 6 hours.
        scope.launch { delay(15_000); while (true) { checkUpdate(false); delay(21_600_000L) } }
        scope.launch { runDiagFlushLoop() }
        // Server list every 10 minutes, pings every hour.
        scope.launch {
            var i = 0
            while (true) {
                delay(600_000L)
                i++
                refreshServers()
                // Every sixth 10-minute round, that is hourly, also refreshes the pings.
                if (i % 6 == 0) refreshPingsNow()
            }
        }
        // Tunnel state changes are handled by a collector that receives this store.
        scope.launch { FendeNixVpnService.state.collect(AppStoreTunnelStateCollector(this@AppStore)) }
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        // While down, only the clock advances, and the watchdog does not run.
        if (!ui.connection.isUp) {
            update { it.copy(now = now) }
            return
        }
        val down = Hopfoxcore.traffic("down")
        val up = Hopfoxcore.traffic("up")
        // max(0) turns a counter that went backwards (a core restart) into zero instead of a
        // negative rate.
        val dSum = max(0L, down - lastDown)
        val uSum = max(0L, up - lastUp)
        lastDown = down
        lastUp = up

        // Bytes in one second to megabits: 250,000 bytes gives 2.0 Mbps.
        val mbps = dSum * 8 / 1e6
        update {
            it.copy(
                now = now,
                downMbps = mbps,
                upMbps = uSum * 8 / 1e6,
                sessionDown = it.sessionDown + dSum,
                sessionUp = it.sessionUp + uSum,
                history = it.history.drop(1) + mbps.toFloat(),
            )
        }

        watchdogTick(dSum, uSum)
    }

    internal fun watchdogReset() {
        winRx.fill(0L)
        winTx.fill(0L)
        winPos = 0
        sinceConnect = 0
        probeFails = 0
    }

    private fun watchdogTick(down: Long, up: Long) {
        // Writes the newest second and then advances, so slot winPos-1 is always the most recent.
        winRx[winPos] = down; winTx[winPos] = up; winPos = (winPos + 1) % 30
        sinceConnect++
        var rx30 = 0L; var tx30 = 0L; for (slot in winRx) rx30 += slot; for (slot in winTx) tx30 += slot
        var rx15 = 0L; var tx15 = 0L; var rx6 = 0L; var tx6 = 0L
        for (j in 1..15) {
            // Walks backwards from the newest slot. Example: winPos 2 gives k=1 for j=1 and k=29
            // for j=3; the first 6 steps also form the 6 s sums.
            val k = (winPos - j + 30) % 30
            rx15 += winRx[k]; tx15 += winTx[k]
            if (j <= 6) { rx6 += winRx[k]; tx6 += winTx[k] }
        }
        val now = System.currentTimeMillis()
        // Quiet download while requests go out (or after earlier traffic): confirm quickly.
        if (sinceConnect >= 8 && rx6 <= 200 && (tx6 >= 1500 || rx30 - rx6 >= 20_000)) {
            // A quick check runs only if none is active and neither a quick check nor a no-traffic
            // report happened in the last 30 s.
            if (quickJob?.isActive != true && now - lastQuick > 30_000 && now - lastNoTraffic > 30_000) {
                lastQuick = now
                quickCheck(
                    tx6,
                    mapOf("rx_6s" to rx6, "tx_6s" to tx6, "rx_15s" to rx15, "tx_15s" to tx15, "rx_30s" to rx30, "tx_30s" to tx30),
                )
            }
        }
        // After 15 s: 3000 or more bytes out, 500 or fewer in, no report for 120 s, and no passing
        // heavy-upload quick check in the last 15 s.
        if (sinceConnect >= 15 && tx15 >= 3000 && rx15 <= 500 && now - lastNoTraffic > 120_000 && now - lastQuickOk > 15_000) {
            lastNoTraffic = now
            Diag.event(
                "no_traffic",
                ui.selectedServer?.code,
                activeProto,
                diagSnapshot(mapOf("rx_15s" to rx15, "tx_15s" to tx15, "rx_30s" to rx30, "tx_30s" to tx30)),
            )
            stall("no traffic for 15 s")
        }
        // Probes at 25 s after connect, then at 120, 240 and so on.
        if (sinceConnect == 25 || sinceConnect % 120 == 0) runProbe(false)
    }

    suspend fun activate(accountNumber: String? = null, referral: String? = null) {
        // The manufacturer gets a capital first letter and is joined to the model; a null
        // manufacturer leaves just the model.
        val brand = Build.MANUFACTURER?.replaceFirstChar { it.uppercase() }
        val deviceName = listOf(brand, Build.MODEL).filterNotNull().joinToString(" ")
        // Register errors propagate to the caller; nothing below runs, so credentials and the
        // account stay as they were.
        val response = Api.register(deviceName, "Android " + Build.VERSION.RELEASE, accountNumber, deviceHash(), referral)
        // A new token needs new tunnel credentials.
        setCredentials(null)
        setAccount(
            ui.account.copy(
                activated = true,
                deviceToken = response.deviceToken,
                accountNumber = response.accountNumber,
                plan = response.plan,
                trialDaysLeft = response.trialDaysLeft,
                planEndsAt = response.planEndsAt,
            )
        )
        update { it.copy(page = Page.Home) }
        showToast(
            if (accountNumber != null) "This phone is now linked to your account."
            else if (response.trialDaysLeft > 0) "You have ${pluralDays(response.trialDaysLeft)} of Premium free."
            else "Welcome to Sample App. You are on the free plan."
        )
        // Launched so activate returns right after registration rather than waiting for every
        // refresh.
        scope.launch { refreshAll() }
    }

    fun buyCampaign() {
        val token = ui.account.deviceToken ?: return
        val campaign = ui.campaign ?: return
        // Dismissing first may already auto-connect if the gate came from launch.
        dismissCampaign()
        scope.launch {
            runCatching { Api.campaignCheckout(token, campaign.id).url }
                .onSuccess { openPayment(it) }
                .onFailure { e ->
                    showToast("Could not open the payment page: ${e.message}")
                    // A panel error mentioning "ended" removes the campaign locally too.
                    if (e.message?.contains("ended") == true) update { it.copy(campaign = null) }
                }
        }
    }

    fun campaignEnded() {
        // Captured before the gate is cleared, because auto-connect depends on the gate having
        // been open.
        val autoAfter = campaignFromLaunch && ui.campaignGate
        update { it.copy(campaign = null, campaignGate = false) }
        campaignFromLaunch = false
        if (autoAfter && ui.settings.autoConnect && ui.connection == ConnectionState.Down) connect()
    }

    fun campaignLive(campaign: Campaign? = ui.campaign): Boolean =
        campaign != null && campaign.endsAtMs > ui.clockSkewMs + System.currentTimeMillis()

    fun checkUpdate(manual: Boolean) {
        // Single flight: a manual check while one is running does nothing.
        if (updateJob?.isActive == true) return
        updateJob = scope.launch { checkUpdateBody(manual) }
    }

    fun connect(serverId: String? = null, forced: String? = null, attempt: Int = 0) {
        Log.i("SampleStore", "connect(${serverId ?: "-"} forced=${forced ?: "-"} attempt=$attempt)")
        // attempt 0 marks a user-started connect; retries pass 1 or 2.
        if (attempt == 0) campaignAfterUp = true
        // select also persists the choice, so the location survives a restart.
        serverId?.let { select(it) }
        val s = ui.selectedServer
        if (s == null) {
            // The list has not loaded yet: wait up to 10 s for it instead of failing the tap.
            if (attempt == 0 && ui.servers.isEmpty()) {
                scope.launch {
                    val deadline = System.currentTimeMillis() + 10_000
                    while (ui.selectedServer == null && System.currentTimeMillis() < deadline) {
                        if (!ui.isLoadingServers) refreshServers()
                        delay(300)
                    }
                    // Retries as attempt 1, so a second empty list cannot start another wait.
                    if (ui.selectedServer != null) connect(forced = forced, attempt = 1)
                    else {
                        showToast("Could not load the location list. Check the connection and try again.")
                        Diag.event(
                            "connect_no_location",
                            null,
                            null,
                            mapOf("servers" to ui.servers.size, "last_error" to ui.lastError, "waited" to true),
                        )
                    }
                }
                return
            }
            showToast("No location selected")
            Diag.event("connect_no_location", null, null, mapOf("servers" to ui.servers.size, "last_error" to ui.lastError))
            return
        }
        if (ui.isLocked(s)) {
            showToast("${s.city} is available with Premium")
            update { it.copy(page = Page.Account) }
            return
        }
        // A non-null intent means system consent is still missing; the UI shows it and reports
        // back through consentResult.
        val prepare = VpnService.prepare(app)
        if (prepare != null) {
            // The system consent dialog has to be shown first.
            update { it.copy(consent = prepare) }
            return
        }
        val outer = connectJob
        // The previous job is handed to connectAttempt rather than cancelled here.
        connectJob = scope.launch { connectAttempt(outer, s, forced, attempt) }
    }

    fun connectAuto() {
        val s = ui.autoServer ?: return
        connect(serverId = s.id)
    }

    fun consentResult(granted: Boolean) {
        // Retries with the selected server as a new user-started attempt.
        if (granted) connect()
        else {
            showToast("Allow the VPN connection to continue")
            Diag.event("vpn_permission_denied", ui.selectedServer?.code, null, emptyMap())
        }
    }

    fun consentTaken() {
        update { it.copy(consent = null) }
    }

    suspend fun deleteAccount() {
        val token = ui.account.deviceToken ?: return
        runCatching { Api.deleteAccount(token) }
            .onSuccess {
                // State and prefs are wiped only after the panel confirms the deletion.
                resetAll()
                showToast("Account deleted")
            }
            .onFailure { showToast("Could not delete the account: ${it.message}") }
    }

    fun disconnect() {
        val connecting = connectJob
        // Chained like connect: the running connect job is passed to the disconnect routine.
        connectJob = scope.launch { disconnect(connecting) }
    }

    fun dismissCampaign() {
        if (!ui.campaignGate) return
        update { it.copy(campaignGate = false) }
        // Checked before campaignFromLaunch is cleared on the next line; the order matters.
        if (campaignFromLaunch && ui.settings.autoConnect && ui.connection == ConnectionState.Down) connect()
        campaignFromLaunch = false
    }

    fun dismissPromo() {
        if (!ui.promoGate) return
        update { it.copy(promoGate = false) }
        // Unlike a campaign gate, closing the promo always allows auto-connect.
        if (ui.settings.autoConnect && ui.connection == ConnectionState.Down) connect()
    }

    fun dismissSuggestion() { update { it.copy(suggest = null) } }

    fun installUpdate() {
        val file = ui.updateFile?.let { File(it) }
        // A downloaded file is installed directly; a missing one triggers a manual check that can
        // download it.
        if (file?.exists() == true) Updater.install(app, file)
        else checkUpdate(manual = true)
    }

    fun manageSubscription() {
        val token = ui.account.deviceToken ?: return
        scope.launch {
            runCatching {
                openManageSubscription(token)
                // refreshMe runs after the page opens and also falls under the failure toast.
                refreshMe()
            }.onFailure { showToast("Could not open subscription management: ${it.message}") }
        }
    }

    fun onBackground() { foreground = false }

    fun onForeground() {
        foreground = true
        scope.launch { refreshServers() }
        // The home IP is still unknown and no tunnel is up: look it up again.
        if (ui.homeIp == "…" && !ui.connection.isUp) refreshHomeIp()
    }

    fun onUiStart() {
        // The promo gate opens only for activated free accounts when no campaign was shown and no
        // gate is already open.
        if (ui.account.activated && !showCampaign(true) && ui.effectivePlan == Plan.free &&
            !ui.promoGate && !ui.campaignGate) {
            update { it.copy(promoGate = true) }
        }
    }

    fun openAccountPage() {
        val token = ui.account.deviceToken
        scope.launch { openAccountPage(token) }
    }

    fun openSupport() {
        val query = buildList {
            val acc = ui.account
            // The account number is URL-encoded; unactivated installs send only platform and app.
            if (acc.activated) add("account=" + Uri.encode(acc.accountNumber))
            add("platform=android")
            add("app=0.9.5")
        }.joinToString("&")
        val url = "${Routes.SITE}/support/?$query"
        app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun openUrl(path: String) {
        val target = when {
            path.startsWith("https://") -> path
            // Absolute https links pass through, an empty path opens the site root, and anything
            // else is appended: "pricing" becomes SITE/pricing. Failures are ignored silently.
            path.isEmpty() -> Routes.SITE
            else -> "${Routes.SITE}/$path"
        }
        runCatching { app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    fun openVpnSettings() {
        runCatching { app.startActivity(Intent("android.settings.VPN_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    fun purchase(months: Int) {
        val token = ui.account.deviceToken ?: return
        scope.launch {
            // 12 or more months buys a year; any other value, zero or negative included, buys a
            // month.
            runCatching { Api.checkout(token, if (months >= 12) "year" else "month").url }
                .onSuccess { openPayment(it) }
                .onFailure { showToast("Could not open the payment page: ${it.message}") }
        }
    }

    suspend fun refreshAll() {
        // Sequential: account first, then campaign, servers and pings, each using the state
        // written by the one before.
        refreshMe()
        refreshCampaign()
        refreshServers()
        refreshPingsNow()
    }

    suspend fun refreshCampaign() {
        val token = ui.account.deviceToken ?: return
        runCatching { Api.campaign(token) }
            .onSuccess { response ->
                // Difference between the panel clock and the device clock.
                val skew = response.serverNow?.let { serverNow ->
                    runCatching {
                        // Panel time minus device time; a missing or unparseable timestamp gives
                        // 0.
                        OffsetDateTime.parse(serverNow).toInstant().toEpochMilli() - System.currentTimeMillis()
                    }.getOrNull()
                } ?: 0L
                update {
                    it.copy(
                        campaign = response.campaign,
                        campaignGate = it.campaignGate && response.campaign != null,
                        clockSkewMs = skew,
                    )
                }
            }
            .onFailure { Log.w("SampleStore", "campaign: $it") }
    }

    fun refreshHomeIp() {
        homeIpJob?.cancel()
        homeIpJob = scope.launch {
            // Up to six lookups, waiting 3, 6, 9, 12, 15 and 18 s after each failure. Any state
            // other than Down stops the loop.
            for (i in 0 until 6) {
                if (ui.connection != ConnectionState.Down) return@launch
                val ip = Api.publicIp()
                // An address that belongs to one of the servers is not the home address.
                if (ip != null && ui.connection == ConnectionState.Down && ui.servers.none { it.ip == ip }) {
                    update { it.copy(homeIp = ip) }
                    return@launch
                }
                delay((i + 1) * 3000L)
            }
        }
    }

    suspend fun refreshMe() {
        val token = ui.account.deviceToken ?: return
        val result = runCatching { Api.me(token) }
        result.onSuccess { response ->
            setAccount(
                ui.account.copy(
                    accountNumber = response.accountNumber,
                    plan = response.plan,
                    trialDaysLeft = response.trialDaysLeft,
                    planEndsAt = response.planEndsAt,
                    deviceLimit = response.deviceLimit,
                    hasSubscription = response.hasSubscription,
                    premiumPlan = response.premiumPlan,
                    cancelAtPeriodEnd = response.cancelAtPeriodEnd,
                )
            )
            update { state ->
                state.copy(
                    devices = response.devices
                        .map { AccountDevice(it.id, it.platform, it.name, it.lastSeen, it.isThis) }
                        .sortedWith(compareByDescending<AccountDevice> { it.isThis }.thenByDescending { it.lastSeen }),
                )
            }
        }
        val e = result.exceptionOrNull() ?: return
        // 401 or 403 means the panel dropped this device: everything is wiped and a new account is
        // registered.
        if (e is Api.ApiException && (e.status == 401 || e.status == 403)) {
            Log.w("SampleStore", "signed out by the panel: ${e.status}")
            resetAll()
            runCatching { activate() }
                .onSuccess { showToast("This device was signed out, a new account was created") }
                .onFailure { showToast("This device was signed out") }
            return
        }
        // Other errors only appear as lastError; the cached account stays.
        update { it.copy(lastError = e.message) }
    }

    fun refreshPings() {
        scope.launch { refreshPingsNow() }
    }

    suspend fun refreshPingsNow() {
        // The flag blocks overlapping refreshes; an empty server list skips the refresh.
        if (ui.isRefreshingPings || ui.servers.isEmpty()) return
        update { it.copy(isRefreshingPings = true) }
        // Every server is pinged in parallel on IO, in the store scope.
        val results = ui.servers.map { server ->
            scope.async(Dispatchers.IO) { server.id to Api.ping(server) }
        }.awaitAll()
        val pings = results.toMap()
        // Merged into the old map, so servers missing from this round keep their previous ping.
        update { it.copy(pings = it.pings + pings, isRefreshingPings = false) }
        // Reported only when every result is null, not when some fail.
        if (pings.isNotEmpty() && pings.values.all { it == null }) {
            Diag.event("pings_all_failed", null, null, mapOf("servers" to pings.size, "home_ip" to ui.homeIp))
        }
        if (ui.selectedServer == null) {
            // Without a selection, the fastest location is picked.
            ui.serversByPing.firstOrNull()?.let { select(it.id) }
        }
    }

    suspend fun refreshServers() {
        val token = ui.account.deviceToken ?: return
        update { it.copy(isLoadingServers = true) }
        runCatching { Api.servers(token) }
            .onSuccess { response ->
                Routes.update(response.servers)
                AutoProto.prefer = response.prefer
                panelXmux = response.xmux?.toString()
                panelLayer = response.layer?.toString()
                update { it.copy(servers = response.servers, isLoadingServers = false) }
                val editor = prefs.edit()
                    .putString("servers", json.encodeToString(ListSerializer(Server.serializer()), response.servers))
                val prefer = response.prefer
                // Null panel values remove their keys, so init restores exactly what the last list
                // carried.
                if (prefer == null) editor.remove("prefer") else editor.putString("prefer", prefer)
                val xmux = panelXmux
                if (xmux == null) editor.remove("xmux") else editor.putString("xmux", xmux)
                val layer = panelLayer
                if (layer == null) editor.remove("layer") else editor.putString("layer", layer)
                editor.apply()
                // Nothing usable selected while disconnected: pick a location automatically.
                val selected = ui.selectedServer
                // Auto-selection happens only while disconnected, so a live tunnel's location is
                // never changed under it.
                if ((selected == null || ui.isLocked(selected)) && ui.connection == ConnectionState.Down) {
                    val auto = ui.autoServer ?: ui.serversByPing.firstOrNull { !ui.isLocked(it) }
                    if (auto != null) select(auto.id)
                }
            }
            .onFailure { e ->
                update { it.copy(isLoadingServers = false, lastError = e.message) }
                Diag.event("servers_load_fail", null, null, mapOf("error" to e.toString(), "home_ip" to ui.homeIp))
            }
    }

    fun resetAll() {
        connectJob?.cancel()
        FendeNixVpnService.stop(app)
        setCredentials(null)
        prefs.edit().clear().apply()
        // A fresh state that keeps only the home IP and the clock.
        update { UiState(homeIp = it.homeIp, now = it.now) }
    }

    fun select(id: String) {
        prefs.edit().putString("selected", id).apply()
        update { it.copy(selectedId = id) }
    }

    fun setPage(p: Page) {
        update { it.copy(page = p) }
    }

    fun setSettings(s: AppSettings) {
        prefs.edit().putString("settings", json.encodeToString(AppSettings.serializer(), s)).apply()
        FendeNixVpnService.killSwitch = s.killSwitch
        update { it.copy(settings = s) }
    }

    fun showToast(text: String) {
        // Cancelling the previous timer gives the new toast its full 3.2 s.
        toastJob?.cancel()
        update { it.copy(toast = text) }
        toastJob = scope.launch {
            delay(3200)
            update { it.copy(toast = null) }
        }
    }

    fun toggle() {
        val connection = ui.connection
        // Ignore a second tap right after a connect started.
        if (connection is ConnectionState.Connecting && System.currentTimeMillis() - connectingSince < 1500L) return
        if (connection == ConnectionState.Down) {
            connect()
            return
        }
        disconnect()
    }

    fun toggleFavorite(id: String) {
        // Builds a new set instead of changing the one read from prefs, then stores and publishes
        // it.
        val favorites = if (ui.favorites.contains(id)) ui.favorites - id else ui.favorites + id
        prefs.edit().putStringSet("favorites", favorites).apply()
        update { it.copy(favorites = favorites) }
    }
}
