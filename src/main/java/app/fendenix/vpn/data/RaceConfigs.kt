/*
 * Encodes config strings into one JSON array string and passes it to Hopfoxcore.race with fixed
 * numbers.
 */
package app.fendenix.vpn.data

import app.fendenix.hopfoxcore.Hopfoxcore

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

internal fun raceConfigs(configs: List<String>) =
    Hopfoxcore.race(JsonArray(configs.map { JsonPrimitive(it) }).toString(), 1500, 700, 6000)
