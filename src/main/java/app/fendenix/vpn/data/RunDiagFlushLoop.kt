/*
 * Calls Diag.flush every 120 seconds, first after one wait, until cancelled.
 */
package app.fendenix.vpn.data

import kotlinx.coroutines.delay

internal suspend fun runDiagFlushLoop() {
    while (true) { delay(120_000); Diag.flush() }
}
