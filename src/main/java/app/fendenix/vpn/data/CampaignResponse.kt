/*
 * Deserialized server reply carrying an optional campaign and the server's current time as an
 * unparsed string, each null when the key is absent.
 */
package app.fendenix.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CampaignResponse(
    val campaign: Campaign? = null,
    @SerialName("server_now") val serverNow: String? = null,
)
