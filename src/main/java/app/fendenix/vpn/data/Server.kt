/*
 * Holds one server entry decoded by kotlinx.serialization, where snake_case keys map to properties
 * and fields with defaults may be missing from input.
 */
package app.fendenix.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unlike awg, xhttp and layer, reality has no default, so input without it fails to decode.
 */
@Serializable
data class Server(
    val code: String,
    val country: String,
    @SerialName("country_name") val countryName: String,
    val city: String,
    val ip: String,
    val tags: List<String> = emptyList(),
    val load: Int = 0,
    @SerialName("free_tier") val freeTier: Boolean = false,
    val locked: Boolean = false,
    val reality: RealityParams,
    val awg: AwgParams? = null,
    val xhttp: XhttpParams? = null,
    val layer: LayerParams? = null,
) {
    /**
     * Has no backing field, so it is not serialized and always equals code.
     */
    val id: String get() = code
}
