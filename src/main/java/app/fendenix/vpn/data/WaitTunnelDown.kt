/*
 * Suspends until FendeNixVpnService.state emits Down or Blocked, then returns that first matching
 * state.
 */
package app.fendenix.vpn.data

import app.fendenix.vpn.vpn.FendeNixVpnService
import app.fendenix.vpn.vpn.TunnelState
import kotlinx.coroutines.flow.first

suspend fun awaitTunnelDown(): TunnelState =
    FendeNixVpnService.state.first { it is TunnelState.Down || it is TunnelState.Blocked }
