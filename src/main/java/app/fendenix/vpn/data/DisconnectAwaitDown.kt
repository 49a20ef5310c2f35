/*
 * Suspends until the service state flow first emits Down.
 */
package app.fendenix.vpn.data

import app.fendenix.vpn.vpn.FendeNixVpnService
import kotlinx.coroutines.flow.first

internal suspend fun awaitDown() = FendeNixVpnService.state.first { isDown(it) }
