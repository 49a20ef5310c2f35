/*
 * Checks AppStore's background panel work: update checks and downloads through Updater, Diag event
 * batching, session reports, and how Api picks between the tunnel proxy, the base route, relays
 * and server addresses via Routes. Each test starts on the base route with no tunnel proxy port
 * and no recorded opened intents. down() stops the engine and restores the route, so a test that
 * moved it cannot affect the next one. activated() gives a store that has an account and a server
 * list.
 */
package app.fendenix.vpn.data

import android.app.NotificationManager
import android.content.Context
import app.fendenix.hopfoxcore.Hopfoxcore
import app.fendenix.stubs.host.Host
import app.fendenix.stubs.panel.Panel
import app.fendenix.vpn.vpn.TunnelConfig
import app.fendenix.vpn.vpn.XrayConfig
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

// Updates, diag and session reports, and API routing through AppStore and Api on the panel stand-in.
@RunWith(RobolectricTestRunner::class)
class PanelJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = "application/vnd.android.package-archive"

    @Before fun panel() { Panel.start().reset(); Routes.worked(Routes.BASE); Api.tunnelProxyPort = null; Host.opened.clear() }
    @After fun down() { Hopfoxcore.stop(); Api.tunnelProxyPort = null; Routes.worked(Routes.BASE) }

    /**
     * Waits up to 8 s of host time for the server list.
     */
    private fun activated() = AppStore(app).also { s ->
        runBlocking { s.activate() }
        assertTrue(Host.until(8000) { s.ui.servers.isNotEmpty() })
    }

    @Test fun updateIsCheckedDownloadedAndInstalledOrAnnounced() {
        val s = activated()
        Panel.release("0.9.5")
        // A manual check with no newer release only answers with a toast.
        s.checkUpdate(manual = true)
        assertTrue(Host.until(5000) { s.ui.toast == "You're on the latest version, 0.9.5." })
        Panel.release("0.9.7")
        // In the foreground a newer release is downloaded and the installer is opened. In the
        // background the same check posts a notification instead.
        s.foreground = true
        s.checkUpdate(manual = false)
        assertTrue(Host.until(8000) { Host.opened.any { it.type == apk } })
        assertEquals("0.9.7", s.ui.updateAvailable?.version)
        assertEquals("FendeNix 0.9.7 (stand-in APK)", File(s.ui.updateFile!!).readText())
        s.foreground = false
        s.checkUpdate(manual = false)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(Host.until(8000) { nm.allNotifications.isNotEmpty() })
        // Still one installer launch: the background check opened none.
        assertEquals(1, Host.opened.count { it.type == apk })
    }

    @Test fun downloadReportsProgressAndRefusesAWrongDigest() {
        // 300,000 bytes of repeating counting values.
        Panel.release("0.9.7", ByteArray(300_000) { it.toByte() })
        val release = runBlocking { Updater.latest(null) }
        val seen = mutableListOf<Long>()
        // The total is always 300,000. Several progress calls ending at 300,000 show the body was
        // streamed in parts.
        val file = runBlocking { Updater.download(app, release) { got, total -> assertEquals(300_000L, total); seen += got } }
        assertTrue(seen.size > 1 && seen.last() == 300_000L && file.length() == 300_000L)
        // A digest of 00 cannot match, so the download fails, and afterwards the file of the
        // earlier download is gone.
        assertTrue(runCatching { runBlocking { Updater.download(app, release.copy(sha256 = "00")) { _, _ -> } } }.isFailure)
        assertFalse(file.exists())
    }

    @Test fun diagEventsWaitForATokenThenAllReachThePanelOnceInOrderAndSessionsAreReported() {
        val s = AppStore(app)
        // Events logged before any account exists; nothing may reach the panel until activation
        // supplies a token.
        repeat(25) { Diag.event("e$it") }
        Host.run(300)
        assertTrue(Panel.diagEvents.isEmpty())
        runBlocking { s.activate() }
        // At most 20 go in one send; the rest wait for a later flush.
        assertTrue(Host.until(8000) { Panel.diagEvents.size >= 20 })
        // Each try flushes again, until all 25 have arrived.
        assertTrue(Host.until(8000) { Diag.flush(); Panel.diagEvents.size >= 25 })
        Host.run(300)
        // Kinds starting with e must be exactly e0 to e24 in send order, so none was lost,
        // reordered or sent twice.
        assertEquals((0 until 25).map { "e$it" }, Panel.diagEvents.map { it["kind"]!!.jsonPrimitive.content }.filter { it[0] == 'e' })
        s.reportSession("de-dus", "connect", proto = "xhttp")
        assertTrue(Host.until(5000) { Panel.sessions.isNotEmpty() })
        assertEquals(listOf("de-dus", "connect", "xhttp"), listOf("node_code", "event", "protocol").map { Panel.sessions[0][it]!!.jsonPrimitive.content })
    }

    @Test fun apiTriesTheTunnelThenTheRouteRetriesARestartAndFailsOverToARelay() {
        val s = activated()
        val token = s.ui.account.deviceToken!!
        // Asks the panel which address the request came from.
        fun ip() = runBlocking { Api.request<IpResponse>("v1/ip", "GET").ip }
        val node = s.ui.servers.first()
        // Ports are picked before the engine config is built, so HTTP_PORT below matches what the
        // engine listens on.
        XrayConfig.pickPorts()
        Hopfoxcore.start(XrayConfig.build(TunnelConfig(node, "uuid")), 0, 1500, XrayConfig.SOCKS_PORT)
        Api.tunnelProxyPort = XrayConfig.HTTP_PORT
        // Through the tunnel the panel sees the node's address. With the engine stopped but the
        // port still set, the request comes direct and shows loopback.
        assertEquals(node.ip, ip())
        Hopfoxcore.stop()
        assertEquals("127.0.0.1", ip())
        Api.tunnelProxyPort = null
        // One 503, then success: the retry makes the call last at least 2 s and stays on the base
        // route.
        Panel.fail("api2.service.example", 503, 1)
        val t = System.currentTimeMillis()
        runBlocking { Api.me(token) }
        assertTrue(System.currentTimeMillis() - t >= 2000 && Routes.current() == Routes.BASE)
        Panel.fail("api2.service.example", 503, 2)
        // Two 503s in a row surface as an ApiException carrying status 503.
        assertEquals(503, (runCatching { runBlocking { Api.me(token) } }.exceptionOrNull() as Api.ApiException).status)
        // Status 0 on the base host moves Api to a relay. The relay must be the https form of some
        // server's SNI name and is saved as route_pref.
        Panel.fail("api2.service.example", 0)
        runBlocking { Api.me(token) }
        val relay = Routes.current()
        assertTrue(relay in s.ui.servers.flatMap { it.reality.snis }.map { "https://$it" })
        assertEquals(relay, app.getSharedPreferences("fendenix", Context.MODE_PRIVATE).getString("route_pref", null))
        // A relay that answers 502 is failed over like a dead one.
        Panel.fail(relay.removePrefix("https://"), 502)
        // A relay answering 502 is left for another route.
        runBlocking { Api.me(token) }
        assertNotEquals(relay, Routes.current())
    }

    @Test fun raceSkipsGivenRoutesAndTriesAddressesUnlessNamesOnly() {
        val s = activated()
        val servers = s.ui.servers
        // With BASE excluded, the winner is the relay host, and a race with no exclusions returns
        // the same route.
        val first = runBlocking { Routes.race(setOf(Routes.BASE)) }!!
        assertEquals(first, Routes.relayHost())
        assertEquals(first, runBlocking { Routes.race() })
        // Excluding the winner as well yields a different route.
        assertNotEquals(first, runBlocking { Routes.race(setOf(Routes.BASE, first)) })
        val names = setOf(Routes.BASE) + servers.flatMap { it.reality.snis + it.reality.sni }.map { "https://$it" }
        // With every name excluded and names-only set, there is nothing to try. Without that flag
        // the race reaches a server address, which becomes current and leaves no relay host.
        assertNull(runBlocking { Routes.race(names, true) })
        val ip = runBlocking { Routes.race(names) }
        assertTrue(ip in servers.map { "https://${it.ip}" } && Routes.current() == ip && Routes.relayHost() == null)
        // An address route verifies the panel's certificate under that relay's name.
        assertEquals(s.ui.account.accountNumber, runBlocking { Api.me(s.ui.account.deviceToken!!) }.accountNumber)
        // A route whose answer breaks off mid-body is a dead one, not a race that never ends.
        Panel.fail("api2.service.example", -1)
        // With status -1 on the base host, the race over relay names must end null inside the 15 s
        // bound.
        assertNull(runBlocking { withTimeout(15_000) { Routes.race(names - Routes.BASE, true) } })
    }

    @Test fun apiErrorReadsBothDetailShapes() {
        // An object detail supplies message, code and url, and a string detail supplies the
        // message. A non-JSON body or any other detail shape gives HTTP and the status.
        val e = Api.apiError(403, """{"detail":{"message":"Not genuine","code":"fake_build","url":"u"}}""")
        assertEquals(listOf(403, "Not genuine", "fake_build", "u"), listOf(e.status, e.message, e.code, e.url))
        assertEquals("Gone", Api.apiError(410, """{"detail":"Gone"}""").message)
        assertEquals("HTTP 502", Api.apiError(502, "<html>").message)
        assertEquals("HTTP 500", Api.apiError(500, """{"detail":[1]}""").message)
    }
}
