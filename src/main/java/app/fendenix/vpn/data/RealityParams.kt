package app.fendenix.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if public_key, short_id or sni is missing.
 */
@Serializable
data class RealityParams(
    val port: Int = 443,
    @SerialName("public_key") val publicKey: String,
    @SerialName("short_id") val shortId: String,
    val sni: String,                 // primary SNI
    val flow: String = "xtls-rprx-vision",
    val fingerprint: String = "chrome",
    val snis: List<String> = emptyList(),
) {
    /** Pick an SNI to try next (random pick from the pool, falls back to sni). */
    fun pickSni(): String {
        // An empty pool yields sni, and separate calls may return different values.
        return snis.randomOrNull() ?: sni
    }
}
