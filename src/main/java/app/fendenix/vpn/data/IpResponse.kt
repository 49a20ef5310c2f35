/*
 * Holds one IP address string, serialized under the key "ip".
 */
package app.fendenix.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class IpResponse(
    val ip: String
)
