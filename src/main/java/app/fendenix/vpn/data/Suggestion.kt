/*
 * Plain value, not serializable, holding a failed city alongside an id and city.
 */
package app.fendenix.vpn.data

data class Suggestion(val failedCity: String, val id: String, val city: String)
