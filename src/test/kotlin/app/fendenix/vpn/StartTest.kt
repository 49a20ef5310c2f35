/*
 * Walks a first run end to end on a 400 by 800 dp screen, using only what Screen shows:
 * onboarding, the welcome toast, the home IP, and connecting through the system consent. It then
 * visits every tab and disconnects. The service's own tunnel state is checked next to the screen
 * text, since the two are separate values.
 */
package app.fendenix.vpn

import app.fendenix.stubs.host.Host
import app.fendenix.stubs.panel.Panel
import app.fendenix.vpn.vpn.FendeNixVpnService
import app.fendenix.vpn.vpn.TunnelState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartTest {
    @Before fun panel() { Panel.start().reset() }

    @Test
    fun freshStartCreatesAnAccountConnectsAndShowsEveryTab() {
        val screen = Screen().waitFor("Get started").tap("Get started").waitFor("Not connected")
        // Home: the toast shows and goes; the home IP, then, connected, the exit IP the tunnel gives.
        screen.waitFor("You have 30 days of Premium free.").waitFor("127.0.0.1")
        // The toast must disappear within 5 s of host time; each try renders a frame before
        // reading the screen.
        assertTrue(Host.until(5_000) { screen.frame(); !screen.shows("You have 30 days") })
        screen.tap("Connect")
        // The system consent screen, answered as a person would.
        assertTrue(Host.until(5_000) { Host.consentAsked(screen.activity) != null })
        // Answering yes grants consent for this activity.
        Host.answerConsent(screen.activity, true)
        screen.waitFor("Connected").waitFor("Replaced")
        // The store MainActivity keeps for this application, read directly to compare against the
        // screen.
        val ui = MainActivity.storeFor(screen.activity.application).ui
        // Once connected, the exit IP must equal the selected server's address.
        assertEquals(ui.selectedServer!!.ip, ui.exitIp)
        screen.waitFor(ui.exitIp!!)
        assertTrue(FendeNixVpnService.state.value is TunnelState.Up)
        // Section titles render in upper case, so the expected text is upper-cased to match.
        screen.tap("Locations").waitFor("All locations".uppercase())
        screen.tap("Account").waitFor("Account number".uppercase())
        screen.tap("Settings").waitFor("Protocol".uppercase())
        screen.tap("Home").tap("Disconnect").waitFor("Not connected")
        // The screen reading Not connected does not prove the tunnel stopped; the service state
        // must also return to Down.
        assertTrue(Host.until(5_000) { FendeNixVpnService.state.value == TunnelState.Down })
    }
}
