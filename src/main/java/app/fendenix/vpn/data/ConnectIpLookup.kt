package app.fendenix.vpn.data

/**
 * Only attempt 1 passes true.
 */
internal suspend fun AppStore.connectIpLookup(proto: String, fast: Boolean, attempt: Int, raceWin: Boolean, srv: Server) = exitIpThroughTunnel(proto, fast, attempt == 1, raceWin, srv.ip)
