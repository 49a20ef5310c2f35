package app.fendenix.stubs

import android.net.VpnService
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.fendenix.hopfoxcore.Hopfoxcore
import app.fendenix.stubs.shadows.ShadowTunBuilder
import app.fendenix.vpn.data.RealityParams
import app.fendenix.vpn.data.Server
import app.fendenix.vpn.vpn.TunnelConfig
import app.fendenix.vpn.vpn.XrayConfig
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL

class TunService : VpnService()

// The stand-ins the VPN service and the check dialog run on, driven with the calls they make.
@RunWith(RobolectricTestRunner::class)
class StandInsTest {
    private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/ip") { it.respond(200, it.remoteAddress.address.hostAddress) }
        createContext("/check") { it.respond(200, "<script>FendeNixApp.check('click'); setTimeout(() => FendeNixApp.check(\"ok\"), 9)</script>") }
        createContext("/gone") { it.respond(410, "gone") }
        start()
    }
    private val node = ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"))

    private fun com.sun.net.httpserver.HttpExchange.respond(code: Int, body: String) {
        sendResponseHeaders(code, body.length.toLong()); responseBody.use { it.write(body.toByteArray()) }
    }

    @After
    fun tearDown() { Hopfoxcore.stop(); web.stop(0); node.close() }

    private fun config(ip: String, port: Int) = XrayConfig.build(
        TunnelConfig(Server("x", "x", "X", "X", ip, reality = RealityParams(port, "k", "s", "sni")), "uuid"),
    )

    private fun get(path: String, proxy: Proxy) =
        (URL("http://127.0.0.1:${web.address.port}$path").openConnection(proxy) as HttpURLConnection).inputStream.readBytes().decodeToString()

    @Test
    fun engineForwardsFromTheNodeAddressAndRacesToTheAnsweringNode() {
        XrayConfig.pickPorts()
        Hopfoxcore.start(config("127.0.0.2", node.localPort), 0, 1500, XrayConfig.SOCKS_PORT)
        assertEquals("127.0.0.2", get("/ip", Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", XrayConfig.HTTP_PORT))))
        assertEquals("127.0.0.2", get("/ip", Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", XrayConfig.SOCKS_PORT))))
        assertTrue(Hopfoxcore.traffic("down") > 0 && Hopfoxcore.traffic("up") > 0)
        val dead = ServerSocket(0).use { it.localPort }
        assertEquals("""{"index":1}""", Hopfoxcore.race(listOf(config("127.0.0.3", dead), config("127.0.0.2", node.localPort)).joinToString("\n"), 500, 50, 3000))
        assertEquals("""{"index":-1}""", Hopfoxcore.race("[${kotlinx.serialization.json.JsonPrimitive(config("127.0.0.3", dead))}]", 500, 50, 1000))
    }

    @Test
    fun vpnInterfaceWaitsForConsentThenEstablishes() {
        val svc = Robolectric.buildService(TunService::class.java).create().get()
        assertNotNull(VpnService.prepare(svc))
        ShadowVpnService.setPrepareResult(null)
        val fd = svc.Builder().setSession("s").setMtu(1420).addAddress("10.66.66.2", 32).addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1").addDisallowedApplication(svc.packageName).establish()!!.detachFd()
        assertTrue(fd > 2 && svc.protect(fd) && VpnService.prepare(svc) == null)
        with(ShadowTunBuilder.last!!) { assertEquals(listOf(1420, "10.66.66.2/32", "0.0.0.0/0", "1.1.1.1", svc.packageName), listOf(mtu, addresses[0].toString(), routes[0].destination.toString(), dnsServers[0], disallowedApplications[0])) }
    }

    @Test
    fun webViewRunsThePageBridgeCallsAndReportsErrors() {
        val seen = mutableListOf<String>()
        val view = WebView(RuntimeEnvironment.getApplication())
        view.settings.javaScriptEnabled = true
        view.addJavascriptInterface(object { @JavascriptInterface fun check(m: String) { seen += m } }, "FendeNixApp")
        view.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpError(v: WebView, r: WebResourceRequest, e: WebResourceResponse) { seen += "http ${e.statusCode} ${r.isForMainFrame}" }
            override fun onPageFinished(v: WebView, url: String) { seen += "finished" }
        }
        listOf("/check", "/gone").forEachIndexed { i, page ->
            view.loadUrl("http://127.0.0.1:${web.address.port}$page")
            while (seen.count { it == "finished" } <= i) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        }
        assertEquals(listOf("click", "ok", "finished", "http 410 true", "finished"), seen)
    }
}
