/*
 * Immutable kotlinx-serializable record of user preferences; a change means building a new
 * instance, for example with copy().
 */
package app.fendenix.vpn.data

import kotlinx.serialization.Serializable

/**
 * Keys absent from the input decode to these defaults instead of failing.
 */
@Serializable
data class AppSettings(
    val autoConnect: Boolean = false,
    val notifications: Boolean = true,
    val theme: AppTheme = AppTheme.Dark,
    val protocol: Protocol = Protocol.Automatic,
    val autoUpdate: Boolean = true,
    val switchLocation: Boolean = true,
    val killSwitch: Boolean = false,
)
