package app.fendenix.vpn.data

/** Session report. On connect, refresh plan fields from the response; failures are ignored. */
internal suspend fun reportSession(
    store: AppStore,
    t: String,
    node: String,
    event: String,
    reason: String?,
    proto: String?,
) {
    // Any API failure becomes null, so the account is left unchanged.
    runCatching { Api.session(t, node, event, reason, proto ?: "reality") }
        .getOrNull()?.let { s ->
            if (event == "connect") {
                // Only the plan fields change; the rest of the account is kept.
                store.setAccount(store.ui.account.copy(
                    plan = s.plan, trialDaysLeft = s.trialDaysLeft, planEndsAt = s.planEndsAt,
                ))
            }
        }
}
