/*
 * Holds an account's activation, plan and subscription state as one immutable value, with defaults
 * describing an unactivated trial account.
 */
package app.fendenix.vpn.data

import kotlinx.serialization.Serializable

/**
 * Keys missing from decoded input take these defaults.
 */
@Serializable
data class Account(
    val activated: Boolean = false,
    val deviceToken: String? = null,
    val accountNumber: String = "",
    val plan: String = "trial",
    val trialDaysLeft: Int = 30,
    val planEndsAt: String? = null,
    val deviceLimit: Int = 5,
    val hasSubscription: Boolean? = null,
    val premiumPlan: String? = null,
    // True when the subscription cancels at period end
    val cancelAtPeriodEnd: Boolean? = null
)
