package app.fendenix.vpn.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Public config: the free-trial length and check flags. */
@Serializable
data class PublicConfig(
    @SerialName("trial_days") val trialDays: Int = 30,
    @SerialName("check") val check: Boolean = false,
    @SerialName("check_required") val checkRequired: Boolean = false,
)
