/*
 * Probes with no port for awg, otherwise through the Xray HTTP port.
 */
package app.fendenix.vpn.data

import app.fendenix.vpn.vpn.XrayConfig

internal suspend fun quickProbe(proto: String, limit: Long) = Api.probe(if (proto == "awg") null else XrayConfig.HTTP_PORT, limit)
