/*
 * Server port, server public key and numeric tuning values decoded from JSON, where only
 * serverPublicKey has no default.
 */
package app.fendenix.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys keep capitals such as Jc and H1, and H1 to H4 decode as Long.
 */
@Serializable
data class AwgParams(
    val port: Int = 443,
    @SerialName("server_public_key") val serverPublicKey: String,
    @SerialName("Jc") val jc: Int = 4,
    @SerialName("Jmin") val jmin: Int = 40,
    @SerialName("Jmax") val jmax: Int = 70,
    @SerialName("S1") val s1: Int = 0,
    @SerialName("S2") val s2: Int = 0,
    @SerialName("H1") val h1: Long = 1,
    @SerialName("H2") val h2: Long = 2,
    @SerialName("H3") val h3: Long = 3,
    @SerialName("H4") val h4: Long = 4,
)
