/*
 * Immutable value for one account device; name and lastSeen may be null.
 */
package app.fendenix.vpn.data

data class AccountDevice(
    val id: Int,
    val platform: String,
    val name: String?,
    val lastSeen: String?,
    val isThis: Boolean
)
