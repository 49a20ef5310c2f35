/*
 * Tears down the tunnel in a set order: it waits for any previous job to finish, shows
 * Disconnecting, clears the proxy port, logs layer stats if the link was up, stops the service and
 * waits for Down. After that it resets the session fields, reports the session and refreshes the
 * home IP.
 */
package app.fendenix.vpn.data

import app.fendenix.vpn.vpn.FendeNixVpnService
import app.fendenix.vpn.vpn.TunnelState
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun AppStore.disconnect(previous: Job?) {
        previous?.cancelAndJoin()
        // When already down it returns after only cancelling the previous job, with no state
        // change or report.
        if (ui.connection == ConnectionState.Down) return
        val server = ui.selectedServer
        // Read before the Disconnecting update overwrites connection, so later steps still know a
        // session existed.
        val wasUp = ui.connection.isUp
        _state.update { it.copy(connection = ConnectionState.Disconnecting) }
        Api.tunnelProxyPort = null
        val stats = if (wasUp) layerStats() else null
        if (stats != null && server != null) Diag.event(
            "layer_stats", server.code, activeProto, mapOf(
                "layer" to stats,
                "since_connect_s" to sinceConnect,
            )
        )
        FendeNixVpnService.stop(app)
        // stop() returns at once; hold Disconnecting until the tunnel reports Down
        // (at most 5 s).
        withTimeoutOrNull(5_000) { FendeNixVpnService.state.first { it is TunnelState.Down } }
        _state.update {
            it.copy(
                connection = ConnectionState.Down,
                sessionStart = null,
                exitIp = null,
                downMbps = 0.0,
                upMbps = 0.0,
            )
        }
        if (wasUp && server != null)
            reportSession(server.code, "disconnect", proto = activeProto)
        refreshHomeIp()
    }
