/*
 * Serializable path and port pair, with the port defaulting to 443.
 */
package app.fendenix.vpn.data

import kotlinx.serialization.Serializable

@Serializable
/** xhttp transport params. */
data class XhttpParams(val path: String, val port: Int = 443)
