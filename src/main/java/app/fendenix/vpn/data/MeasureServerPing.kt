package app.fendenix.vpn.data

import app.fendenix.vpn.net.Ping

/** Measures one server's ping, paired with the server's id. */
internal suspend fun measureServerPing(server: Server): Pair<String, Int?> {
    // Pings the server's reality port; the server id labels the result.
    return server.id to Ping.measure(server.ip, server.reality.port)
}
