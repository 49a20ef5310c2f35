/*
 * Hosts the Compose UI over one AppStore that outlives activity instances, and carries the VPN
 * consent round trip between the store and the system. When the state holds a consent intent, that
 * intent is launched. The answer is reported to the store, and lifecycle callbacks tell the store
 * when the UI becomes visible or hidden.
 */
package app.fendenix.vpn

import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import app.fendenix.vpn.data.AppStore
import app.fendenix.vpn.ui.FendeNixTheme
import app.fendenix.vpn.ui.RootScreen

class MainActivity : ComponentActivity() {
    private lateinit var store: AppStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because of storeFor, a recreated activity for the same Application gets the existing
        // store and its state.
        store = storeFor(application)
        setContent {
            val s by store.state.collectAsState()
            // The system consent screen for the VPN; its answer comes back in onActivityResult.
            LaunchedEffect(s.consent) { s.consent?.let { startActivityForResult(it, CONSENT) } }
            FendeNixTheme(s.settings.theme) { RootScreen(store) }
        }
    }

    @Deprecated("Activity result API of the platform")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != CONSENT) return
        // Only RESULT_OK counts as consent; a cancel or any other code is a refusal. consentTaken
        // always follows.
        store.consentResult(resultCode == RESULT_OK)
        store.consentTaken()
    }

    override fun onStart() {
        super.onStart()
        store.onForeground()
        store.onUiStart()
    }

    override fun onStop() {
        // The store hears about going to the background before the platform stop runs.
        store.onBackground()
        super.onStop()
    }

    companion object {
        private const val CONSENT = 1

        // One store for the Application, kept across activity instances.
        private var shared: Pair<Application, AppStore>? = null

        /**
         * The Application is compared by identity, so a new Application object gets a new store,
         * which replaces the stored pair.
         */
        fun storeFor(app: Application): AppStore =
            shared?.takeIf { it.first === app }?.second ?: AppStore(app).also { shared = app to it }
    }
}
