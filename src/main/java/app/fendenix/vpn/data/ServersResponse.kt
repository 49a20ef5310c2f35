/*
 * Deserializable server-list payload; prefer, xmux and layer become null when the JSON omits them.
 */
package app.fendenix.vpn.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable data class ServersResponse(
    val plan: String,
    val servers: List<Server>,
    val prefer: String? = null,
    // сырой JSON-объект
    val xmux: JsonObject? = null,
    val layer: JsonObject? = null,
)
