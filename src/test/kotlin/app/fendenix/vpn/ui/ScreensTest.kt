/*
 * Drives the app's screens under Robolectric: each test sets Panel's answers, works a Screen by
 * the texts it shows, and checks either those texts or the state of the AppStore that
 * MainActivity.storeFor gives for the application. Host turns the main looper in wall-clock steps,
 * records the outside pages the app opens, and answers the VPN consent. Setup resets Panel, calls
 * Routes.worked on Routes.BASE and empties Host.opened, so a test sees only the intents it caused.
 * Teardown stops the VPN service and waits up to 5 s for the tunnel to be Down and for Host to
 * drop the service. Several steps also write PNG frames under target/.
 */
package app.fendenix.vpn.ui

import app.fendenix.stubs.host.Host
import app.fendenix.stubs.panel.Panel
import app.fendenix.vpn.MainActivity
import app.fendenix.vpn.Screen
import app.fendenix.vpn.data.Api
import app.fendenix.vpn.data.AppStore
import app.fendenix.vpn.data.AppTheme
import app.fendenix.vpn.data.ConnectionState
import app.fendenix.vpn.data.Routes
import app.fendenix.vpn.vpn.FendeNixVpnService
import app.fendenix.vpn.vpn.TunnelState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.time.Instant

// The screens as MainActivity shows them, on the stand-ins.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val store: AppStore get() = MainActivity.storeFor(app)

    @Before fun panel() { Panel.start().reset(); Routes.worked(Routes.BASE); Host.opened.clear() }

    @After fun down() {
        FendeNixVpnService.stop(app)
        Host.until(5_000) { FendeNixVpnService.state.value == TunnelState.Down && Host.service == null }
    }

    /**
     * Draws a frame before each check, so text that recomposition removes is seen as gone. It
     * fails, naming the text, if the text still shows after ms, which is 10 s by default.
     */
    private fun Screen.gone(text: String, ms: Long = 10_000) = assertTrue("still shows $text", Host.until(ms) { frame(); !shows(text) })

    @Test
    fun newAccountRunsTheCheckInItsPageAndShowsItsFailures() {
        Panel.config(check = true, checkRequired = true, checkAnswer = "fail")
        val screen = Screen().tap("Get started").waitFor("The check did not complete. Check your connection and try again.")
        // Same screen with a new panel answer: tapping Get started again runs the check once more.
        Panel.config(check = true, checkAnswer = "fake_build")
        screen.tap("Get started").waitFor("Fake app").activity.renderPng(File("target/fake-app-Dark.png"))
        screen.tap("service.example/download")
        // Host records every outside intent in opened, so the link must have opened at exactly
        // this URL within 3 s.
        assertTrue(Host.until(3_000) { Host.opened.any { it.dataString == "https://service.example/download" } })
        Panel.config(check = true, checkRequired = true, checkAnswer = "ok", trialDays = 7)
        Screen().tap("Get started").waitFor("You have 7 days of Premium free.").waitFor("Not connected")
        assertTrue(store.ui.account.activated)
    }

    @Test
    fun linkingTakesOnlyAFullNumberAndShowsThePanelsRefusals() {
        Panel.config(deviceLimit = 1)
        // Registers another device first, so with a limit of 1 the account is already full when
        // this phone links.
        val full = runBlocking { Api.register("Other phone", "Android 15", null) }.accountNumber
        store.setSettings(store.ui.settings.copy(theme = AppTheme.Light))
        val screen = Screen().tap("I have an account number").tap("0000 0000 0000 0000").type("1000 0000 0000 000")
        screen.tap("Link this phone")
        // Fifteen digits are not a full number, so tapping Link this phone starts no linking.
        assertFalse(screen.shows("Linking this phone to your account"))
        screen.type("0").tap("Link this phone").waitFor("No account with this number.").activity.renderPng(File("target/onboarding-Light.png"))
        // erase(19) clears the 16 digits and 3 spaces of the grouped number before the registered
        // number is typed.
        screen.tap("1000 0000 0000 0000").erase(19).type(full).tap("Link this phone").waitFor("This account already has the maximum number of devices.")
        Panel.config(deviceLimit = 2)
        screen.tap("Link this phone").waitFor("This phone is now linked to your account.").waitFor("Not connected")
        assertEquals(full, store.ui.account.accountNumber)
    }

    @Test
    fun locationsOnTheFreePlan() {
        Panel.config(trialDays = 0)
        val screen = Screen().tap("Get started").waitFor("Not connected").tap("Locations")
        screen.waitFor("FREE LOCATIONS").waitFor("★ PREMIUM ★").waitFor("4 more locations, full speed").waitFor(" ms")
        // Auto: the fastest location the free plan opens; the list by ping, the locked ones after the divider.
        val auto = store.ui.autoServer!!
        assertTrue(auto.freeTier)
        screen.waitFor("Lowest latency now: ${auto.city}").activity.renderPng(File("target/locations-Dark.png"))
        store.setSettings(store.ui.settings.copy(theme = AppTheme.Light))
        screen.waitFor("Lowest latency now").activity.renderPng(File("target/locations-Light.png"))
        // Country names of the shown rows, in screen order; texts that start with no server's
        // country name are dropped.
        val names = screen.texts().mapNotNull { t -> store.ui.servers.firstOrNull { t.startsWith(it.countryName) }?.countryName }
        // sortedBy is stable, so this is ping order with free locations first and locked ones
        // after, cut to as many names as the screen shows. For example, ping order [A locked, B
        // free, C free] gives B, C, A.
        assertEquals(store.ui.serversByPing.sortedBy { !it.freeTier }.map { it.countryName }.take(names.size), names)
        screen.tap("Paris").waitFor("Paris is available with Premium").waitFor("ACCOUNT NUMBER")
        screen.tap("Locations").tap("Country or city").type("ger").waitFor("Germany")
        assertFalse(screen.shows("Netherlands"))
        screen.tap("Favorite").tap("Clear").waitFor("FAVORITES").waitFor("Netherlands")
        // Germany shows twice: once under FAVORITES and once in the list.
        assertEquals(2, screen.texts().count { it.startsWith("Germany") })
        // Ping refresh from the screen measures every location again.
        assertTrue(Host.until(5_000) { !store.ui.isRefreshingPings })
        // Empties pings directly in the store's state, so the next check passes only if the
        // refresh measures every server anew.
        store._state.value = store.ui.copy(pings = emptyMap())
        screen.tap("Refresh pings")
        assertTrue(Host.until(5_000) { store.ui.pings.keys == store.ui.servers.map { it.id }.toSet() })
        // Select and connect from a row; it becomes the most recent of at most four.
        screen.tap("Meppel")
        assertTrue(Host.until(5_000) { Host.consentAsked(screen.activity) != null })
        Host.answerConsent(screen.activity, true)
        screen.waitFor("Connected", 30_000)
        assertEquals(listOf("nl-mep"), store.ui.recent)
        listOf("a", "b", "c", "d").forEach(store::pushRecent)
        // pushRecent puts each id first and the list keeps four, so after a, b, c and d, nl-mep
        // has dropped off.
        assertEquals(listOf("d", "c", "b", "a"), store.ui.recent)
    }

    private fun campaign(endsIn: Long) {
        // Activates through a separate AppStore first. The offer is 4800 cents over 730 days,
        // which the tests expect to show as €48 and as €2 a month (48 over 24 months).
        runBlocking { AppStore(app).activate() }
        Panel.campaign = buildJsonObject {
            put("id", 7); put("title", "Two years of Premium"); put("price_cents", 4800); put("period_days", 730)
            // ends_at is ISO-8601 text from Instant.toString, endsIn seconds from now.
            put("close_after", 0); put("ends_at", Instant.now().plusSeconds(endsIn).toString())
        }
    }

    @Test
    fun liveCampaignGateCountsDownBuysAndIsDismissed() {
        campaign(86_400)
        val screen = Screen().waitFor("Two years of Premium").waitFor("Offer ends in").waitFor("€2 a month")
        screen.activity.renderPng(File("target/campaign.png"))
        // The first shown text with two digits followed by " sec", such as "07 sec" from the
        // countdown.
        fun secs() = screen.texts().firstNotNullOf { Regex("""(\d\d) sec""").find(it)?.value }
        val first = secs()
        // A frame, then 1.5 s of looper time, then another frame, so the seconds shown must differ
        // from the first reading.
        screen.frame(); Host.run(1_500); screen.frame()
        assertNotEquals(first, secs())
        screen.tap("Not now")
        screen.gone("Two years of Premium")
        Screen().waitFor("Two years of Premium").tap("Get it for €48")
        assertTrue(Host.until(5_000) { Host.opened.any { it.dataString.orEmpty().startsWith("https://service.example/pay/go/") } })
    }

    @Test
    fun endedCampaignClosesTheGate() {
        // Ends 8 s from now, so the gate has to close within the 10 s that gone waits.
        campaign(8)
        Screen().waitFor("Two years of Premium").gone("Two years of Premium")
        assertTrue(store.ui.campaign == null && !store.ui.campaignGate && store.ui.connection == ConnectionState.Down)
    }
}
