/*
 * Client keys, tunnel address and DNS server, decoded from JSON.
 */
package app.fendenix.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only privateKey is required; publicKey and address default to empty strings.
 */
@Serializable
data class AwgCredentials(
    @SerialName("private_key") val privateKey: String,
    @SerialName("public_key")  val publicKey: String = "",
    val address: String = "",
    val dns: String = "1.1.1.1",
)
