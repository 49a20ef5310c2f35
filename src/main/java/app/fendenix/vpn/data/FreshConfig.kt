/*
 * Fetches public config; any failure yields null instead of throwing.
 */
package app.fendenix.vpn.data

internal suspend fun loadFreshConfig(): PublicConfig? = runCatching { Api.config() }.getOrNull()
