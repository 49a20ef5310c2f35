/*
 * Deserializable session status; SerialName maps the snake_case JSON keys to camelCase properties.
 */
package app.fendenix.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * planEndsAt defaults to null when the key is absent.
 */
@Serializable
data class SessionResponse(
    val ok: Boolean,
    val plan: String,
    @SerialName("trial_days_left") val trialDaysLeft: Int,
    @SerialName("plan_ends_at") val planEndsAt: String? = null,
)
