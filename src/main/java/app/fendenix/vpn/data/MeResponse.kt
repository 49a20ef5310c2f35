/*
 * Models the account record, binding each property to a snake_case key through SerialName, so
 * renaming a property keeps its key.
 */
package app.fendenix.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys without defaults must be present to decode; absent others become 5, an empty list or null.
 */
@Serializable
data class MeResponse(
    @SerialName("account_number")     val accountNumber: String,
    @SerialName("plan")               val plan: String,
    @SerialName("trial_days_left")    val trialDaysLeft: Int,
    @SerialName("plan_ends_at")       val planEndsAt: String? = null,
    @SerialName("device_limit")       val deviceLimit: Int = 5,
    @SerialName("devices")            val devices: List<DeviceInfo> = emptyList(),
    @SerialName("has_subscription")   val hasSubscription: Boolean? = null,
    @SerialName("premium_plan")       val premiumPlan: String? = null,
    @SerialName("cancel_at_period_end") val cancelAtPeriodEnd: Boolean? = null,
)
