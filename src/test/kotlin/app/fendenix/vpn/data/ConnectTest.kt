/*
 * Exercises AppStore's connection life cycle with FendeNixVpnService, the Panel and the Host
 * clock: consent, stepping up, traffic counting, failure handling, AmneziaWG, the kill switch and
 * the service notification. Every test builds its store through store(), which records it so
 * down() can cancel its scope and stop the service. store() then waits for a selected server and
 * pings. Failures are forced through the debug.fendenix.break property and Panel.fail. Outcomes
 * are read from the UI state and from the session reports the panel received.
 */
package app.fendenix.vpn.data

import android.app.NotificationManager
import app.fendenix.hopfoxcore.Hopfoxcore
import app.fendenix.stubs.host.Host
import app.fendenix.stubs.panel.Panel
import app.fendenix.stubs.shadows.ShadowTunBuilder
import app.fendenix.vpn.vpn.FendeNixVpnService
import app.fendenix.vpn.vpn.TunnelState
import app.fendenix.vpn.vpn.XrayConfig
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowVpnService
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.time.Instant

// AppStore, FendeNixVpnService and the engine on the stand-ins. Dead locations come
// from the app's own TestBreak switch (debug.fendenix.break).
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * Read on each use, since Robolectric gives each test its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var store: AppStore

    @Before fun panel() { Panel.start().reset() }

    /**
     * Needs store() to have run in the test, or the lateinit read throws. It waits for both tunnel
     * Down and no running service, so the next test does not meet this one's service.
     */
    @After fun down() {
        store.scope.cancel()
        FendeNixVpnService.stop(app)
        Host.until(5_000) { FendeNixVpnService.state.value == TunnelState.Down && Host.service == null }
    }

    /**
     * The break property and settings are set before activation. The store is then usable only
     * once a server is selected and at least one ping is known, within 15 s.
     */
    private fun store(settings: AppSettings = AppSettings(), breaks: String = "") = AppStore(app).apply {
        store = this
        ShadowSystemProperties.override("debug.fendenix.break", breaks)
        setSettings(settings)
        runBlocking { activate() }
        assertTrue(Host.until(15_000) { ui.selectedServer != null && ui.pings.isNotEmpty() })
    }

    /**
     * A null prepare result means VpnService needs no consent screen, so connect goes straight on
     * and must reach Up within 30 s.
     */
    private fun AppStore.up() = apply {
        ShadowVpnService.setPrepareResult(null)
        connect()
        assertTrue(Host.until(30_000) { ui.connection == ConnectionState.Up })
    }

    /**
     * Session reports the panel received, filtered by their event field.
     */
    private fun reports(event: String) = Panel.sessions.filter { it["event"]!!.jsonPrimitive.content == event }

    @Test
    fun connectAsksConsentStepsUpWithTheExitIpReportsAndDisconnects() {
        val s = store()
        val seen = mutableListOf<ConnectionState>()
        // Records each connection state once per change, in order, so the step sequence can be
        // checked afterwards.
        s.scope.launch { s.state.collect { if (seen.lastOrNull() != it.connection) seen += it.connection } }
        s.connect()
        // Consent has not been granted yet, so connect stops at a consent request.
        assertNotNull(s.ui.consent)
        ShadowVpnService.setPrepareResult(null)
        // Consent is granted only after connect asked; the request is then taken and answered as
        // the UI does.
        s.consentTaken(); s.consentResult(true)
        assertTrue(Host.until(30_000) { s.ui.connection == ConnectionState.Up })
        // The last two recorded states: Connecting(2), then Up.
        assertEquals(listOf(ConnectionState.Connecting(2), ConnectionState.Up), seen.takeLast(2))
        assertEquals(s.ui.selectedServer!!.ip, s.ui.exitIp)
        assertTrue(Host.until(5_000) { reports("connect").isNotEmpty() })
        s.disconnect()
        assertTrue(Host.until(10_000) { s.ui.connection == ConnectionState.Down && reports("disconnect").isNotEmpty() })
    }

    @Test
    fun tickCountsTrafficThroughTheEngine() {
        val s = store().up()
        // A 1,000,000-byte release, fetched below through the engine's HTTP proxy port.
        Panel.release("0.9.6", ByteArray(1_000_000))
        val via = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", XrayConfig.HTTP_PORT))).build()
        val apk = Request.Builder().url("https://api2.service.example/v1/app/android/fendenix-0.9.6.apk").build()
        // Downloaded on its own thread, so this thread can keep turning the host clock.
        Thread { via.newCall(apk).execute().use { it.body!!.bytes() } }.start()
        assertTrue(Host.until(10_000) { s.ui.sessionDown >= 1_000_000 })
        // One more second of host time after the bytes are counted, before the totals are
        // compared.
        Host.run(1_000)
        with(s.ui) {
            // History is in megabits. 1,000,000 bytes × 8 / 1e6 = 8.0, and the 60 samples must sum
            // to the session total within 0.01.
            assertEquals(sessionDown * 8 / 1e6, history.sum().toDouble(), 0.01)
            assertTrue(sessionUp > 0 && sessionMs >= 1_000 && history.size == 60)
        }
    }

    @Test
    fun stalledTunnelReconnectsThenFailingReconnectsBackOffAndMove() {
        val s = store().up()
        val first = s.ui.selectedId
        // The host named here is failed with status 0, then 4 s of host time pass before the stall
        // starts.
        Panel.fail("www.cloudflare.com", 0)
        Host.run(4_000)
        ServerSocket(0).use { hole ->
            // Requests go out through the engine and nothing comes back; the quick probe fails.
            Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", XrayConfig.SOCKS_PORT))).use {
                // A SOCKS connection through the engine to a local listener that never replies,
                // with 4,000 bytes written into it.
                it.connect(InetSocketAddress("127.0.0.1", hole.localPort)); it.getOutputStream().write(ByteArray(4_000))
                // The hang break is switched on only once that traffic is in flight.
                ShadowSystemProperties.override("debug.fendenix.break", "hang")
                assertTrue(Host.until(30_000) { reports("fail").size >= 4 })
            }
        }
        val fails = reports("fail").take(4)
        // The location code each of the first four failure reports names, in order.
        val nodes = fails.map { it["node_code"]!!.jsonPrimitive.content }
        // Odd steps reconnect the same location, even ones move.
        assertEquals(listOf(first, nodes[1], nodes[1]), nodes.take(3))
        // Step 2 moved away from the first location, and step 4 away from step 2's location.
        assertTrue(nodes[1] != first && nodes[3] != nodes[1])
        // The back-off runs on the main looper, which the host turns in 20 ms steps behind the wall clock.
        val gaps = fails.zipWithNext { a, b -> Instant.parse(b["at"]!!.jsonPrimitive.content).toEpochMilli() - Instant.parse(a["at"]!!.jsonPrimitive.content).toEpochMilli() }
        // Gaps between reports follow a doubling back-off of 1, 2 and 4 s. Each gap may be 100 ms
        // early or 1.5 s late, so the 2 s step passes for gaps from 1,900 to 3,500 ms.
        gaps.zip(listOf(1_000L, 2_000L, 4_000L)).forEach { (gap, backoff) -> assertTrue("$gaps", gap in backoff - 100..backoff + 1_500) }
    }

    @Test
    fun aLocationThatNeverComesUpEndsWithASuggestion() {
        // Location switching is off and every tunnel hangs, so each try fails on the same
        // location.
        val s = store(AppSettings(protocol = Protocol.Reality, switchLocation = false), breaks = "hang")
        ShadowVpnService.setPrepareResult(null)
        s.connect()
        assertTrue(Host.until(15_000) { s.ui.suggest != null })
        // The suggestion leaves the connection Down and names the city that failed.
        assertEquals(ConnectionState.Down, s.ui.connection)
        assertEquals(s.ui.selectedServer!!.city, s.ui.suggest!!.failedCity)
        // Quick retries before the tunnel was ever up; the third failure in a row brings the suggestion.
        assertTrue(Host.until(5_000) { reports("fail").size == 3 })
    }

    @Test
    fun amneziaComesUpWithFreshCredentialsAndLeavesFromTheLocation() {
        val s = store(AppSettings(protocol = Protocol.AmneziaWG))
        ShadowVpnService.setPrepareResult(null)
        // Connects to an explicit location code instead of the automatic pick.
        s.connect("de-dus")
        assertTrue(Host.until(30_000) { s.ui.connection == ConnectionState.Up })
        assertEquals("127.0.0.2", s.ui.exitIp)
        assertTrue(s.credentials!!.awg!!.address.isNotEmpty() && Hopfoxcore.awgHandshake() > 0)
    }

    @Test
    fun killSwitchTurnsAFailedAmneziaTunnelIntoABlocker() {
        // The awg break fails the AmneziaWG tunnel; with the kill switch on, the service must end
        // Blocked.
        val s = store(AppSettings(protocol = Protocol.AmneziaWG, killSwitch = true), breaks = "awg")
        ShadowVpnService.setPrepareResult(null)
        s.connect("de-dus")
        assertTrue(Host.until(20_000) { FendeNixVpnService.state.value == TunnelState.Blocked })
        assertTrue(s.credentials!!.awg!!.address.isNotEmpty())
        // The last tunnel built for blocking sets no DNS servers, has two routes and excludes
        // exactly this app's package.
        with(ShadowTunBuilder.last!!) { assertTrue(dnsServers == null && routes.size == 2 && disallowedApplications == listOf(app.packageName)) }
    }

    @Test
    fun serviceNotificationDisconnectsAndRevokeBringsItDown() {
        val s = store().up()
        // The running service posted a foreground notification.
        assertNotNull(shadowOf(Host.service!!).lastForegroundNotification)
        // Notification id 1, read from the notification manager.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Connected · ${s.ui.selectedServer!!.city}, ${s.ui.selectedServer!!.countryName}", n.extras.getString("android.text"))
        // Sends the PendingIntent of the notification's Disconnect action.
        n.actions.single { it.title == "Disconnect" }.actionIntent.send()
        assertTrue(Host.until(5_000) { s.ui.connection == ConnectionState.Down })
        // Disconnecting this way shows the toast for a VPN turned off by the system.
        assertEquals("VPN was turned off by the system", s.ui.toast)
        s.up()
        // onRevoke, which the system calls when VPN permission is taken away, must bring the store
        // Down and stop the service.
        Host.service!!.onRevoke()
        assertTrue(Host.until(5_000) { s.ui.connection == ConnectionState.Down && Host.service == null })
    }
}
