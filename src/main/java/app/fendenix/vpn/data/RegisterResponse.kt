/*
 * Models the account, device and plan fields decoded with kotlinx.serialization, where SerialName
 * maps each snake_case JSON key.
 */
package app.fendenix.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only planEndsAt has a default, so decoding fails if any other key is missing.
 */
@Serializable
data class RegisterResponse(
    @SerialName("account_number") val accountNumber: String,
    @SerialName("device_token") val deviceToken: String,
    @SerialName("device_id") val deviceId: Int,
    val plan: String,
    @SerialName("trial_days_left") val trialDaysLeft: Int,
    @SerialName("plan_ends_at") val planEndsAt: String? = null,
)
