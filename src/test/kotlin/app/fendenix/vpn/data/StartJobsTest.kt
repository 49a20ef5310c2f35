/*
 * Runs the start-up paths AppStore takes when created: the trial offer and linking by account
 * number, a reinstall with a saved last-run version, and the gates for free accounts, a running
 * campaign and auto-connect. Each test sets up the Panel and preferences before constructing the
 * store, since creation itself starts the work. Host.until then waits for the resulting UI state.
 */
package app.fendenix.vpn.data

import android.content.Context
import app.fendenix.stubs.host.Host
import app.fendenix.stubs.panel.Panel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant

// Onboarding, linking and start-up work through AppStore as MainActivity creates it.
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("fendenix", Context.MODE_PRIVATE)

    @Before fun panel() { Panel.start().reset(); Routes.worked(Routes.BASE); Api.tunnelProxyPort = null }

    /**
     * The trial offer is read from the panel before activation, so it appears on creation.
     */
    @Test fun newAccountThenLinkingByNumber() {
        Panel.config(trialDays = 7, deviceLimit = 2)
        val s = AppStore(app)
        assertTrue(Host.until(5000) { s.ui.trialOffer == 7 })
        runBlocking { s.activate() }
        assertEquals(Page.Home, s.ui.page)
        assertEquals("You have 7 days of Premium free.", s.ui.toast)
        assertTrue(Host.until(5000) { s.ui.devices.singleOrNull()?.isThis == true })
        // A new account number is 16 characters long.
        val number = s.ui.account.accountNumber
        assertEquals(16, number.length)
        // Linking: the number as the UI sends it, grouped in fours.
        runBlocking { s.activate(number.chunked(4).joinToString(" ")) }
        assertEquals("This phone is now linked to your account.", s.ui.toast)
        assertEquals(number, s.ui.account.accountNumber)
        // Linking the number this phone already holds gives 409 and an unknown number gives 404;
        // neither changes the account.
        fun status(n: String) = runCatching { runBlocking { s.activate(n) } }.exceptionOrNull() as Api.ApiException
        assertEquals(409, status(number).status)
        assertEquals(404, status("1000 0000 0000 0000").status)
        assertEquals(number, s.ui.account.accountNumber)
    }

    @Test fun reinstalledAppActivatesSilentlyAndTellsOfTheUpdate() {
        // A saved last-run version older than the running one makes the store toast the update and
        // activate without onboarding.
        prefs.edit().putString("lastRunVersion", "0.9.4").apply()
        val s = AppStore(app)
        assertTrue(Host.until(5000) { s.ui.toast == "Sample App updated to 0.9.5" })
        assertTrue(Host.until(5000) { s.ui.account.activated && s.ui.servers.isNotEmpty() })
    }

    @Test fun startGatesFreeAccountsAutoConnectsPaidOnesAndShowsTheLaunchCampaign() {
        // With no trial days, a second store for the activated free account shows the promo gate.
        Panel.config(trialDays = 0)
        runBlocking { AppStore(app).activate() }
        var s = AppStore(app)
        assertTrue(Host.until(8000) { s.ui.promoGate })
        // A campaign ending ten minutes from now replaces the promo gate with the campaign gate.
        Panel.campaign = buildJsonObject {
            put("id", 3); put("title", "Two years"); put("price_cents", 4800)
            put("ends_at", Instant.now().plusSeconds(600).toString())
        }
        s = AppStore(app)
        assertTrue(Host.until(8000) { s.ui.campaignGate && !s.ui.promoGate })
        // A paid account with auto-connect: connect starts and asks for VPN consent.
        Panel.campaign = null
        Panel.config(trialDays = 30)
        // Clearing preferences drops the earlier account, so the next activation creates a new one
        // with a 30-day trial.
        prefs.edit().clear().apply()
        runBlocking { AppStore(app).run { activate(); setSettings(ui.settings.copy(autoConnect = true)) } }
        // A fresh store for an account saved with auto-connect asks for VPN consent on its own.
        s = AppStore(app)
        assertTrue(Host.until(8000) { s.ui.consent != null })
    }
}
