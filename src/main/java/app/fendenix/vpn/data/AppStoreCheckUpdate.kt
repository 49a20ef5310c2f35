package app.fendenix.vpn.data

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

// Checks for a newer release and, when allowed, downloads it and installs it (foreground) or
// announces it with a notification (background). Manual checks report their outcome as toasts.
suspend fun AppStore.checkUpdateBody(manual: Boolean = false) {
        // Automatic checks first wait, for at most 90 s, until a connection attempt in progress is over.
        if (!manual) {
            // If the connection is still in progress after 90 s, the timeout yields null and the
            // check goes ahead anyway.
            withTimeoutOrNull(90_000) {
                while (ui.connection is ConnectionState.Connecting) delay(1_000)
            }
        }

        // Look for a newer version; when there is none, clear any remembered update.
        val release = runCatching { Updater.latest(ui.account.deviceToken) }.getOrElse {
            if (it is CancellationException) throw it
            if (manual) { showToast("Could not check for updates: ${it.message}") }
            // A failed lookup ends the check; automatic checks end silently.
            return
        }
        // The same literal is shown in the toast below, so keep the two in step.
        if (!Updater.isNewer(release.version, "0.9.5")) {
            _state.update { it.copy(updateAvailable = null, updateFile = null) }
            if (manual) { showToast("You're on the latest version, 0.9.5.") }
            return
        }

        // Remember the release that was found.
        _state.update { s -> s.copy(updateAvailable = release) }

        // Automatic checks stop here when auto-update is off, and the found release stays in
        // state. Manual checks always download.
        if (!ui.settings.autoUpdate && !manual) return

        // Download, publishing the progress in percent; a failure is recorded in diagnostics.
        val file = runCatching {
            Updater.download(app, release) { got, total ->
                if (total > 0) {
                    // A total of zero or less means the size is unknown, so no percentage is
                    // published. For example, 5,000,000 of 20,000,000 bytes gives 25.
                    _state.update { s -> s.copy(updateProgress = (got * 100 / total).toInt()) }
                }
            }
        }
        // Progress goes back to -1 after either outcome.
        file.onSuccess { f ->
            _state.update { s -> s.copy(updateProgress = -1, updateFile = f.path) }
            if (foreground) {
                // The app is in the foreground: install right away.
                Updater.install(app, f)
            } else {
                // Otherwise tell the user through a notification that the update is ready.
                Updater.notifyReady(app, release.version, f)
            }
        }.onFailure { e ->
            _state.update { s -> s.copy(updateProgress = -1) }
            // A cancelled scope stops here, with no failure recorded or shown.
            if (e is CancellationException) throw e
            // Failures are recorded for automatic and manual checks alike.
            Diag.event("update_fail", details = mapOf("version" to release.version, "error" to e.toString()))
            if (manual) { showToast("Download failed: ${e.message}") }
        }
    }
