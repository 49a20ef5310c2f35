/*
 * Suspends until the Deferred finishes, then returns its result or rethrows its exception.
 */
package app.fendenix.vpn.data

import kotlinx.coroutines.Deferred

suspend fun <T> awaitDeferred(d: Deferred<T>): T = d.await()
