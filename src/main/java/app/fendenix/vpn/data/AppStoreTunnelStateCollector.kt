package app.fendenix.vpn.data

import app.fendenix.vpn.vpn.TunnelState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Tunnel went down or failed while the UI shows it up → reflect the real state, never stay "On". */
internal class AppStoreTunnelStateCollector(
    private val store: AppStore,
) : FlowCollector<TunnelState> {
    override suspend fun emit(s: TunnelState) {
        // The isUp check means a repeated Down or Error shows the toast only once.
        if ((s is TunnelState.Down || s is TunnelState.Error) &&
            store.ui.connection.isUp
        ) {
            // lastError is cleared here even when the tunnel reported an Error.
            store._state.update { it.copy(connection = ConnectionState.Down, sessionStart = null, lastError = null) }
            store.showToast("VPN was turned off by the system")
            store.refreshHomeIp()
        }
    }
}
