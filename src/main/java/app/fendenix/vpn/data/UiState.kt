package app.fendenix.vpn.data

import android.content.Intent
import kotlin.math.max

/** Single immutable snapshot the UI renders from. */
data class UiState(
    val account: Account = Account(),
    /** Show the "free or get a code" gate. */
    val promoGate: Boolean = false,
    val campaign: Campaign? = null,
    val campaignGate: Boolean = false,
    val clockSkewMs: Long = 0,
    val trialOffer: Int = 30,
    /** A newer Android client is available. */
    val updateAvailable: AndroidRelease? = null,
    /** Path of a downloaded APK awaiting the install prompt. */
    val updateFile: String? = null,
    /** Download progress for the in-app updater; -1 = idle. */
    val updateProgress: Int = -1,
    val devices: List<AccountDevice> = emptyList(),
    val settings: AppSettings = AppSettings(),
    val servers: List<Server> = emptyList(),
    val pings: Map<String, Int?> = emptyMap(),  // server id → ms (null or absent = unreachable)
    val selectedId: String = "",
    val favorites: Set<String> = emptySet(),
    val recent: List<String> = emptyList(),      // server ids
    val connection: ConnectionState = ConnectionState.Down,
    val exitIp: String? = null,
    val homeIp: String = "…",
    val sessionStart: Long? = null,
    val now: Long = System.currentTimeMillis(),
    val downMbps: Double = 0.0,
    val upMbps: Double = 0.0,
    val sessionDown: Long = 0,
    val sessionUp: Long = 0,
    val history: List<Float> = List(60) { 0f },
    val page: Page = Page.Home,
    val toast: String? = null,
    val isLoadingServers: Boolean = false,
    val isRefreshingPings: Boolean = false,
    /** Non-null = show the VPN consent dialog. */
    val consent: Intent? = null,
    val lastError: String? = null,
    /** Identifies the current connect attempt. */
    val hopId: Int = 0,
    /** Active "better server" nudge, if any. */
    val suggest: Suggestion? = null,
    /** When the current connect attempt started (ms since epoch); null when not connecting. */
    val connectingSince: Long? = null,
    /** The device currently has no working internet at all. */
    val noInternet: Boolean = false,
) {
    // Null when no listed server has the selected id, e.g. before servers load.
    val selectedServer: Server? get() = servers.firstOrNull { it.id == selectedId }
    // Only the free plan hides non-free-tier servers, so trial users see the same set as premium;
    // a server's own lock flag applies to every plan.
    fun isLocked(s: Server) = s.locked || (effectivePlan == Plan.free && !s.freeTier)
    fun ping(s: Server): Int? = pings[s.id]

    /** Fastest reachable unlocked server, ties broken by load. */
    val autoServer: Server? get() =
        servers.filter { !isLocked(it) && ping(it) != null }
            .minWithOrNull(compareBy<Server> { ping(it) }.thenBy { it.load })

    /** Plan in effect: premium, trial while days remain, else free. */
    val effectivePlan: Plan get() = when {
        // Premium is checked first, so a premium account with trial days left still counts as
        // premium.
        account.plan == "premium" -> Plan.premium
        trialDaysLeft > 0 -> Plan.trial
        else -> Plan.free
    }

    // Keeps the serversByPing order and drops favourite ids that match no listed server.
    val favoriteServers get() = serversByPing.filter { it.id in favorites }

    /** All servers: reachable first, then by ping, then by country name. */
    val serversByPing: List<Server> get() =
        servers.sortedWith(compareBy<Server> { ping(it) == null }.thenBy { ping(it) ?: Int.MAX_VALUE }.thenBy { it.countryName })

    // Only VLESS Reality is used.
    val resolvedProtocol: String get() = "VLESS Reality"

    // Advances only when now is refreshed; 0 while no session has started.
    val sessionMs: Long get() = sessionStart?.let { now - it } ?: 0L
    // Negative counts are clamped, e.g. -3 becomes 0, so an expired trial falls through to free.
    val trialDaysLeft: Int get() = max(0, account.trialDaysLeft)
    // While connected, the exit IP is preferred, then the selected server's IP; before the exit IP
    // arrives the home IP shows only if neither is known.
    val visibleIp: String get() = if (connection.isUp) exitIp ?: selectedServer?.ip ?: homeIp else homeIp
}
