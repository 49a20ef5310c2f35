package app.fendenix.vpn.vpn

/**
 * Describes the state of the tunnel at any given moment.
 */
sealed class TunnelState {
    data object Blocked : TunnelState()
    data object Down : TunnelState()
    data class Error(val gen: Int, val message: String) : TunnelState()
    data class Starting(val gen: Int) : TunnelState()
    /**
     * Equality includes gen, so Up(1) and Up(2) are unequal.
     */
    data class Up(val gen: Int) : TunnelState()
}
