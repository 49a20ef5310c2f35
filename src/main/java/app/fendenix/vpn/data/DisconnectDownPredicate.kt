/*
 * Predicate that matches only the Down tunnel state.
 */
package app.fendenix.vpn.data

import app.fendenix.vpn.vpn.TunnelState

internal fun isDown(it: TunnelState) = it is TunnelState.Down
