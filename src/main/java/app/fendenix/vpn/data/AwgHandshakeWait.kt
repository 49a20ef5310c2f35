/*
 * Polls every 400 ms until Hopfoxcore.awgHandshake() is positive; there is no timeout.
 */
package app.fendenix.vpn.data

import app.fendenix.hopfoxcore.Hopfoxcore
import kotlinx.coroutines.delay

suspend fun awaitAwgHandshake() {
    while (Hopfoxcore.awgHandshake() <= 0L) delay(400)
}
