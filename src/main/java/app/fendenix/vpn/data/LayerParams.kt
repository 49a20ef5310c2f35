/*
 * Wraps a single integer port, serialized under the key "port".
 */
package app.fendenix.vpn.data

import kotlinx.serialization.Serializable

@Serializable
data class LayerParams(val port: Int)
