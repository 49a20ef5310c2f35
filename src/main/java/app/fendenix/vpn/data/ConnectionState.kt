/*
 * Models the connection as down, up, connecting at a numbered step, or disconnecting.
 */
package app.fendenix.vpn.data

sealed class ConnectionState {
    data object Down : ConnectionState()
    data object Up : ConnectionState()
    data class Connecting(val step: Int) : ConnectionState()
    data object Disconnecting : ConnectionState()

    /**
     * Busy covers both transitions, whatever the connecting step number.
     */
    val isBusy: Boolean get() = this is Connecting || this is Disconnecting
    val isUp: Boolean get() = this is Up
}
