package app.fendenix.vpn.vpn

import app.fendenix.vpn.data.Server
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Everything the tunnel needs to build its engine config. */
data class TunnelConfig(
    val server: Server,
    val uuid: String,
    /** Which core to bring up: "reality" (xray) or "awg" (AmneziaWG). */
    val protocol: String = "reality",
    val awgPrivateKey: String = "",
    val awgAddress: String = "",
    /** Optional xhttp mux settings. */
    val xmux: String? = null,
    /** Client-layer overlay JSON for the xray core. */
    val layer: String? = null,
) {
    /** Whether this device rides the client-layer overlay path. */
    val useLayer: Boolean get() = protocol != "awg" && layer != null && server.layer != null

    /** Whether the overlay carries UDP (udp:true in its JSON). */
    val layerUdp: Boolean get() = useLayer && runCatching {
        (Json.parseToJsonElement(layer!!) as JsonObject)["udp"]
            ?.let { (it as JsonPrimitive).content == "true" } ?: false
    }.getOrDefault(false)
}
