/*
 * True when the state is not Starting for this generation.
 */
package app.fendenix.vpn.data

import app.fendenix.vpn.vpn.TunnelState

internal fun isStaleStarting(state: TunnelState, gen: Int) = state !is TunnelState.Starting || state.gen != gen
