package app.fendenix.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs server_public_key; port and Jc through H4 fall back to defaults.
 */
@Serializable
data class AwgParams(
    val port: Int = 443,
    @SerialName("server_public_key") val serverPublicKey: String,
    val Jc: Int = 4,
    val Jmin: Int = 40,
    val Jmax: Int = 70,
    val S1: Int = 0,
    val S2: Int = 0,
    val H1: Long = 1,
    val H2: Long = 2,
    val H3: Long = 3,
    val H4: Long = 4,
)
