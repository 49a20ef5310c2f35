package app.fendenix.vpn.data

import kotlinx.serialization.Serializable

/** A `{ "ok": true }` response. */
@Serializable
data class OkResponse(val ok: Boolean)
