/*
 * Deserialized device entry where only id and platform are required, and the other fields fall
 * back to null or false.
 */
package app.fendenix.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val id: Int,
    val platform: String,
    val name: String? = null,
    @SerialName("last_seen") val lastSeen: String? = null,
    @SerialName("this") val isThis: Boolean = false,
)
