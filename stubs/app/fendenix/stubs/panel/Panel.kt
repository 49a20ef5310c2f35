// Stand-in for the app's panel (its HTTPS API, a server that cannot be had here) together with the
// site, pay pages, relay names, public-IP services and trace host the app calls. One HttpsServer on
// 127.0.0.1:443 (and on each location's address, the relays' IP route) answers every name by Host
// and path, keeping accounts, devices, payments, sessions and diag events in memory for the run.
// The locations come from stubs/servers.json; each gets TCP listeners on its reality/xhttp ports
// and a UDP answerer on its AWG port, so pings, races and handshakes reach it.
// stubs/hosts points every name at 127.0.0.1; stubs/panel.p12 (password fendenix) holds the key and a
// certificate naming them and is also the clients' trust store. It was made once with:
//   keytool -genkeypair -keyalg EC -alias panel -dname CN=panel.stand-in -validity 36500
//     -storetype PKCS12 -keystore stubs/panel.p12 -storepass fendenix -ext SAN=dns:<each name in hosts>
package app.fendenix.stubs.panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object Panel {
    private const val SITE = "https://service.example"
    private val DAY = Duration.ofDays(1)
    private val dir = File(System.getProperty("javax.net.ssl.trustStore") ?: "stubs/panel.p12").absoluteFile.parentFile
    private val servers = Json.parseToJsonElement(File(dir, "servers.json").readText()).jsonArray.map { it.jsonObject }
    private val random = SecureRandom()

    private class Account(val number: String, var trialEnd: Instant?) {
        var planEnd: Instant? = null
        var premiumPlan: String? = null
    }
    private class Device(val id: Int, val token: String, val account: Account, val name: String?, val platform: String) {
        var lastSeen: Instant = Instant.now()
        val uuid = UUID.randomUUID().toString()
        var awg: JsonObject? = null
    }
    private class Pay(val account: Account, val days: Long, val plan: String)
    private class Reply(val status: Int, val type: String, val bytes: ByteArray, val promised: Int = bytes.size)

    private val accounts = HashMap<String, Account>()
    private val devices = LinkedHashMap<String, Device>()
    private val pays = HashMap<String, Pay>()
    private val checks = HashMap<String, String>()
    private val trialHashes = HashSet<String>()
    private val faults = HashMap<String, IntArray>()
    private var nextId = 0
    private var trialDays = 30
    private var check = false
    private var checkRequired = false
    private var checkAnswer = "fail"
    private var deviceLimit = 5
    private var prefer: String? = null
    private var releaseVersion = "0.9.6"
    private var releaseBytes = ByteArray(0)
    private var started = false

    /** Diag events as the app sent them, and session reports with the reporting device's id. */
    val diagEvents: MutableList<JsonObject> = CopyOnWriteArrayList()
    val sessions: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** The live campaign as v1/campaign gives it (ends_at an ISO time with offset), or null. */
    @Volatile var campaign: JsonObject? = null

    init { reset() }

    /** v1/config and the check page; checkAnswer is "fail", "ok" or "fake_build" (page passes, register refuses). */
    @Synchronized fun config(
        trialDays: Int = 30, check: Boolean = false, checkRequired: Boolean = false,
        checkAnswer: String = "fail", deviceLimit: Int = 5, prefer: String? = null,
    ) {
        this.trialDays = trialDays; this.check = check; this.checkRequired = checkRequired
        this.checkAnswer = checkAnswer; this.deviceLimit = deviceLimit; this.prefer = prefer
    }

    /** The release v1/app/android offers, and the APK bytes it serves. */
    @Synchronized fun release(version: String, apk: ByteArray = "FendeNix $version (stand-in APK)".toByteArray()) {
        releaseVersion = version; releaseBytes = apk
    }

    /** The next [times] requests to [host] get [status]; 0 drops the connection unanswered, -1 breaks a 200 off mid-body. */
    @Synchronized fun fail(host: String, status: Int, times: Int = Int.MAX_VALUE) { faults[host] = intArrayOf(status, times) }

    @Synchronized fun reset() {
        listOf(accounts, devices, pays, checks, faults).forEach { it.clear() }
        trialHashes.clear(); diagEvents.clear(); sessions.clear(); campaign = null
        config(); release("0.9.6")
    }

    /**
     * Binds 127.0.0.1:443 and each location's address on 443, and opens the locations' ports, once
     * per JVM; a later call (or one from another Robolectric sandbox) points the running servers at
     * this instance's state.
     */
    @Synchronized fun start(): Panel {
        if (started) return this
        val handler = HttpHandler { handle(it) }
        val props = System.getProperties()
        @Suppress("UNCHECKED_CAST")
        val running = props["fendenix.panel"] as List<HttpServer>?
        if (running != null) running.forEach { it.removeContext("/"); it.createContext("/", handler) }
        else {
            // One panel on this machine at a time: a second run waits here until the first one ends.
            props["fendenix.panel.lock"] = java.nio.channels.FileChannel.open(
                File(System.getProperty("java.io.tmpdir"), "fendenix-panel.lock").toPath(),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE,
            ).lock()
            val ssl = SSLContext.getInstance("TLS")
            val pass = "fendenix".toCharArray()
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(KeyStore.getInstance("PKCS12").apply { File(dir, "panel.p12").inputStream().use { load(it, pass) } }, pass)
            ssl.init(kmf.keyManagers, null, null)
            val pool = Executors.newCachedThreadPool { Thread(it, "panel").apply { isDaemon = true } }
            props["fendenix.panel"] = (listOf("127.0.0.1") + servers.map { it.str("ip")!! }).map { ip ->
                val server = try {
                    HttpsServer.create(InetSocketAddress(ip, 443), 64)
                } catch (e: Exception) {
                    throw IllegalStateException("Panel: cannot bind $ip:443 (port 443 needs root): $e", e)
                }
                server.httpsConfigurator = HttpsConfigurator(ssl)
                server.executor = pool
                server.createContext("/", handler)
                server.start()
                server
            }
            openNodes()
        }
        started = true
        return this
    }

    // The locations' side: reality and xhttp ports accept and close, the AWG port echoes each datagram.
    private fun openNodes() = servers.forEach { s ->
        val ip = InetAddress.getByName(s.str("ip"))
        listOfNotNull(s.obj("reality")?.port(), s.obj("xhttp")?.port()).distinct().forEach { port ->
            val socket = ServerSocket(port, 50, ip)
            // A real Xray listener would carry on a TLS handshake; this one closes each connection
            // as soon as it is accepted, so only the TCP connect succeeds.
            thread(isDaemon = true, name = "node $ip:$port") { while (true) runCatching { socket.accept().close() } }
        }
        s.obj("awg")?.port()?.let { port ->
            val socket = DatagramSocket(InetSocketAddress(ip, port))
            thread(isDaemon = true, name = "awg $ip:$port") {
                val buf = ByteArray(2048)
                // A real WireGuard-style server drops packets it cannot authenticate and answers a
                // valid handshake with a different message; here every datagram comes back
                // unchanged.
                while (true) runCatching { DatagramPacket(buf, buf.size).also { socket.receive(it); socket.send(it) } }
            }
        }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
            val reply = synchronized(this) {
                val fault = faults[host]?.takeIf { it[1] > 0 }?.also { it[1]-- }
                when {
                    fault == null -> route(ex, host)
                    fault[0] == 0 -> null
                    fault[0] < 0 -> Reply(200, "application/json", "{\"ip\":".toByteArray(), promised = 100)
                    else -> error(fault[0], "Panel unavailable")
                }
            } ?: return
            ex.responseHeaders.add("Content-Type", reply.type)
            if (ex.requestMethod == "HEAD") ex.sendResponseHeaders(reply.status, -1)
            else {
                ex.sendResponseHeaders(reply.status, reply.promised.toLong().takeIf { it > 0 } ?: -1)
                ex.responseBody.write(reply.bytes)
            }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, host: String): Reply {
        val path = ex.requestURI.path.trim('/')
        val query = (ex.requestURI.rawQuery ?: "").split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val ip = ex.remoteAddress.address.hostAddress
        val now = Instant.now()
        // Cloudflare's real trace also carries lines such as colo, loc, uag and warp, and reports
        // the actual protocol and TLS version; here those two are fixed and the rest are absent.
        when (host) {
            "api.ipify.org" -> return if (query["format"] == "json") json { put("ip", ip) } else text(ip)
            "ipv4.icanhazip.com", "ifconfig.me", "api.ip.sb" -> return text("$ip\n")
            "www.cloudflare.com" -> if (path == "cdn-cgi/trace") return text(
                "fl=0\nh=$host\nip=$ip\nts=${now.epochSecond}\nvisit_scheme=https\nhttp=http/1.1\ntls=TLSv1.3\n"
            )
        }
        if (path.startsWith("pay/go/") || path.startsWith("v1/pay/go/"))
            return pays[path.substringAfterLast('/')]?.let { page(200, "Pay for ${it.days} days of Premium (${it.plan})") }
                ?: page(404, "Unknown or already used payment")
        if (!path.startsWith("v1/")) return page(200, "$host/$path")
        val body = if (ex.requestMethod == "POST") runCatching {
            Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        }.getOrNull() ?: JsonObject(emptyMap()) else JsonObject(emptyMap())
        val apk = "v1/app/android/fendenix-$releaseVersion.apk"
        when (path) {
            "v1/ip" -> return json { put("ip", ip) }
            "v1/probe" -> return json { put("ok", true) }
            "v1/config" -> return json { put("trial_days", trialDays); put("check", check); put("check_required", checkRequired) }
            "v1/check" -> {
                val s = query["s"] ?: return error(400, "Missing session")
                checks[s] = checkAnswer
                val result = if (checkAnswer == "fail") "fail" else "ok"
                return Reply(200, "text/html", "<html><body><p>Checking</p><script>FendeNixApp.check(\"$result\")</script></body></html>".toByteArray())
            }
            "v1/app/android" -> return json {
                put("version", releaseVersion); put("apk", apk); put("size", releaseBytes.size)
                put("sha256", MessageDigest.getInstance("SHA-256").digest(releaseBytes).joinToString("") { "%02x".format(it) })
            }
            apk -> return Reply(200, "application/vnd.android.package-archive", releaseBytes)
            "v1/register" -> return register(body, now)
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = devices[token] ?: return error(401, "Unknown device")
        device.lastSeen = now
        val acc = device.account
        return when (path) {
            "v1/me" -> if (ex.requestMethod == "DELETE") {
                accounts.remove(acc.number)
                devices.values.removeIf { it.account === acc }
                json { put("ok", true) }
            } else json {
                put("account_number", acc.number)
                planFields(acc, now)
                put("device_limit", deviceLimit)
                put("has_subscription", acc.premiumPlan != null && acc.planEnd!!.isAfter(now))
                put("premium_plan", acc.premiumPlan)
                put("cancel_at_period_end", false)
                putJsonArray("devices") {
                    devices.values.filter { it.account === acc }.forEach { d ->
                        addJsonObject {
                            put("id", d.id); put("platform", d.platform); put("name", d.name)
                            put("last_seen", d.lastSeen.toString()); put("this", d === device)
                        }
                    }
                }
            }
            "v1/credentials" -> json {
                put("xray_uuid", device.uuid)
                if (query["awg"] == "1") put("awg", device.awg ?: awgKeys(device).also { device.awg = it })
            }
            "v1/servers" -> json {
                val free = plan(acc, now) == "free"
                put("plan", plan(acc, now))
                put("servers", JsonArray(servers.map { s ->
                    JsonObject(s + ("locked" to JsonPrimitive(free && s["free_tier"]?.jsonPrimitive?.boolean != true)))
                }))
                put("prefer", prefer)
            }
            "v1/session" -> {
                sessions.add(JsonObject(body + ("device_id" to JsonPrimitive(device.id))))
                json { put("ok", true); planFields(acc, now) }
            }
            "v1/diag" -> {
                body["events"]?.jsonArray?.forEach { diagEvents.add(it.jsonObject) }
                json { put("ok", true) }
            }
            "v1/campaign" -> json { put("campaign", liveCampaign(now) ?: JsonNull); put("server_now", now.toString()) }
            "v1/campaign/checkout" -> {
                val c = liveCampaign(now)
                if (c == null || c["id"]?.jsonPrimitive?.intOrNull != body["campaign_id"]?.jsonPrimitive?.intOrNull)
                    error(410, "This offer has ended")
                else payUrl(acc, c["period_days"]?.jsonPrimitive?.int?.toLong() ?: 730, c.str("plan") ?: "2y")
            }
            "v1/billing/checkout" -> when (val plan = body.str("plan")) {
                "month" -> payUrl(acc, 30, plan)
                "year" -> payUrl(acc, 365, plan)
                else -> error(400, "Unknown plan", "bad_plan")
            }
            "v1/billing/portal" -> json { put("url", "$SITE/billing/portal/${newToken()}") }
            "v1/cabinet/link" -> json { put("url", "$SITE/cabinet/${newToken()}") }
            else -> error(404, "Not found")
        }
    }

    // A new account with a trial (once per device hash, none without one), or this device linked to an existing number.
    private fun register(body: JsonObject, now: Instant): Reply {
        if (body.str("check")?.let { checks[it] } == "fake_build")
            return error(403, "This copy of the app is not genuine", "fake_build", "$SITE/download")
        val number = body.str("account_number")?.filter { it.isDigit() }
        val acc = if (number != null) {
            val a = accounts[number] ?: return error(404, "No account with this number")
            if (devices.values.count { it.account === a } >= deviceLimit) return error(409, "Device limit reached", "device_limit")
            a
        } else {
            val hash = body.str("device_hash")
            val trial = trialDays > 0 && hash != null && trialHashes.add(hash)
            var n: String
            do n = (1..16).joinToString("") { (if (it == 1) 1 + random.nextInt(9) else random.nextInt(10)).toString() }
            while (n in accounts)
            Account(n, if (trial) now + DAY.multipliedBy(trialDays.toLong()) else null).also { accounts[n] = it }
        }
        val device = Device(++nextId, newToken(), acc, body.str("device_name"), body.str("platform") ?: "android")
        devices[device.token] = device
        return json {
            put("account_number", acc.number); put("device_token", device.token); put("device_id", device.id)
            planFields(acc, now)
        }
    }

    /** A test's own payment on the pay page at [url] (as Host.opened has it); loading the page pays nothing. */
    @Synchronized fun pay(url: String) {
        val p = checkNotNull(pays.remove(url.substringAfterLast('/'))) { "Unknown or already used payment: $url" }
        val now = Instant.now()
        val from = p.account.planEnd?.takeIf { it.isAfter(now) } ?: now
        p.account.planEnd = from + DAY.multipliedBy(p.days)
        p.account.premiumPlan = p.plan
    }

    private fun payUrl(acc: Account, days: Long, plan: String): Reply {
        val id = newToken()
        pays[id] = Pay(acc, days, plan)
        return json { put("url", "$SITE/pay/go/$id") }
    }

    private fun liveCampaign(now: Instant) = campaign?.takeIf {
        runCatching { OffsetDateTime.parse(it.str("ends_at")).toInstant().isAfter(now) }.getOrDefault(false)
    }

    private fun plan(a: Account, now: Instant) = when {
        a.planEnd?.isAfter(now) == true -> "premium"
        a.trialEnd?.isAfter(now) == true -> "trial"
        else -> "free"
    }

    private fun JsonObjectBuilder.planFields(a: Account, now: Instant) {
        val plan = plan(a, now)
        put("plan", plan)
        val trialLeft = if (plan == "trial") Duration.between(now, a.trialEnd).toMillis() else 0
        put("trial_days_left", ((trialLeft + DAY.toMillis() - 1) / DAY.toMillis()).toInt())
        put("plan_ends_at", when (plan) { "premium" -> a.planEnd.toString(); "trial" -> a.trialEnd.toString(); else -> null })
    }

    // An X25519 key pair (raw 32-byte keys are the tails of the JDK encodings) and a tunnel address.
    private fun awgKeys(d: Device): JsonObject {
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        fun raw(b: ByteArray) = Base64.getEncoder().encodeToString(b.copyOfRange(b.size - 32, b.size))
        return buildJsonObject {
            put("private_key", raw(pair.private.encoded)); put("public_key", raw(pair.public.encoded))
            put("address", "10.8.${d.id / 250}.${d.id % 250 + 2}/32")
        }
    }

    private fun newToken() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull
    private fun JsonObject.obj(key: String) = this[key] as? JsonObject
    private fun JsonObject.port() = this["port"]?.jsonPrimitive?.int ?: 443
    private fun json(block: JsonObjectBuilder.() -> Unit) = Reply(200, "application/json", buildJsonObject(block).toString().toByteArray())
    private fun text(s: String) = Reply(200, "text/plain", s.toByteArray())
    private fun page(status: Int, title: String) = Reply(status, "text/html", "<html><body><h1>$title</h1></body></html>".toByteArray())

    // Error bodies as the app parses them: {"detail":{"message","code","url"}} or {"detail":"..."}.
    private fun error(status: Int, message: String, code: String? = null, url: String? = null) =
        Reply(status, "application/json", buildJsonObject {
            if (code == null) put("detail", message)
            else put("detail", buildJsonObject { put("message", message); put("code", code); put("url", url) })
        }.toString().toByteArray())
}
