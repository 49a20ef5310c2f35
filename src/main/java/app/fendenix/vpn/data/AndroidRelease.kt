package app.fendenix.vpn.data

import kotlinx.serialization.Serializable

/**
 * Release record for an Android APK: its version, the APK reference, and optional size and SHA-256 digest.
 */
@Serializable
data class AndroidRelease(
    val version: String,
    val apk: String,
    val size: Long = 0,
    val sha256: String = "",
)
