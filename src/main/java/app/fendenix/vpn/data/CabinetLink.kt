/*
 * Wraps one URL string in a data class serializable with kotlinx.serialization.
 */
package app.fendenix.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class CabinetLink(
    val url: String
)
