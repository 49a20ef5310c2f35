package app.fendenix.vpn.data

import app.fendenix.vpn.vpn.FendeNixVpnService
import kotlinx.coroutines.flow.first

// Waits until the tunnel is no longer starting for this generation.
internal suspend fun awaitNotStarting(gen: Int) = FendeNixVpnService.state.first { isStaleStarting(it, gen) }
