package app.fendenix.vpn.data

import kotlinx.serialization.Serializable

/** A payment URL wrapper. */
@Serializable
data class PayUrl(val url: String)
