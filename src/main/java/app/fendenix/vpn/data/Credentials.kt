/*
 * Deserialized credentials: the xray_uuid string is required, and the awg details default to null
 * when missing.
 */
package app.fendenix.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Credentials(
    @SerialName("xray_uuid") val xrayUuid: String,
    val awg: AwgCredentials? = null,
)
