package app.fendenix.vpn.data

import kotlin.jvm.internal.Ref

/**
 * Reads both Ref holders at call time; only attempt 1 passes true.
 */
internal suspend fun AppStore.connectIpLookup(proto: Ref.ObjectRef<String>, fast: Boolean, attempt: Int, raceWin: Boolean, srv: Ref.ObjectRef<Server>) = exitIpThroughTunnel(proto.element, fast, attempt == 1, raceWin, srv.element.ip)
