/*
 * Opens the billing portal URL from the API, or toasts the failure message.
 */
package app.fendenix.vpn.data

internal suspend fun AppStore.openManageSubscription(token: String) {
        runCatching { Api.portal(token).url }
            .onSuccess { openInBrowser(it) }
            .onFailure { showToast("Could not open the billing portal: ${it.message}") }
    }
