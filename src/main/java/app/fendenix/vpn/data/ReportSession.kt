package app.fendenix.vpn.data

/** Session report. On connect, refresh plan fields from the response; failures are ignored. */
internal suspend fun reportSession(
    store: AppStore,
    token: String,
    node: String,
    event: String,
    reason: String?,
    proto: String?,
) {
    // Any API failure becomes null, so the account is left unchanged.
    runCatching { Api.session(token, node, event, reason, proto ?: "reality") }
        .getOrNull()?.let { response ->
            if (event == "connect") {
                // Only the plan fields change; the rest of the account is kept.
                store.setAccount(store.ui.account.copy(
                    plan = response.plan, trialDaysLeft = response.trialDaysLeft, planEndsAt = response.planEndsAt,
                ))
            }
        }
}
