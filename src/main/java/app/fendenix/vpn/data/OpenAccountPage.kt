package app.fendenix.vpn.data

import android.content.Intent
import android.net.Uri

/**
 * A null token and a failed lookup both open the fallback page.
 */
internal suspend fun AppStore.openAccountPage(token: String?) {
        // Ask the API for a cabinet link; fall back to the generic account page.
        val url = token?.let { t ->
            runCatching { Api.cabinetLink(t).url }.getOrNull()
        } ?: "https://vpn-app.example/account/"
        // NEW_TASK allows starting an activity from a non-Activity context.
        app.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
