// Stand-in for the native tunnel engine (app.fendenix.hopfoxcore, a native library that is not served).
// Only the members the app calls, with the types its callers use. start runs the config's local
// inbounds (HTTP proxy: CONNECT and absolute-URI requests; SOCKS5: CONNECT) and forwards each
// connection to its destination from the vnext server's address, so a server sees that address as
// the caller. The tun fd is not read: no packets flow here. AmneziaWG: a UDP socket to the server's
// endpoint; any datagram back counts as a handshake answer; while it runs, the sockets this process
// opens through the default SocketFactory leave from the server's address, as the device's traffic
// would through the tunnel (needs --add-opens java.base/javax.net, which the build and the start
// pass). Only loopback addresses are dialled.
package app.fendenix.hopfoxcore

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory
import java.nio.channels.DatagramChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Counters up, down and conns are shared by every relay thread and reset when start or startAwg
 * runs (conns only by start), and open holds each listening and relayed socket so that stop can
 * close them all.
 */
object Hopfoxcore {
    private val down = AtomicLong()
    private val up = AtomicLong()
    private val conns = AtomicLong()
    private val open: MutableSet<Closeable> = ConcurrentHashMap.newKeySet()
    @Volatile private var layer = ""
    @Volatile private var awg: DatagramSocket? = null
    @Volatile private var handshake = 0L

    /**
     * The mtu and socksPort arguments are never read here; listeners come only from the config's
     * inbounds, whereas an engine that reads the tun device would use mtu to size its packets.
     */
    fun start(config: String, fd: Int, mtu: Int, socksPort: Int) {
        val c = Json.parseToJsonElement(config).jsonObject
        val (host, port) = vnext(c)
        val exit = InetAddress.getByName(host)
        dial(host, port, 3000).close() // a node that does not answer fails the start
        down.set(0); up.set(0); conns.set(0)
        for (inbound in c["inbounds"]!!.jsonArray.map { it.jsonObject }) {
            val socks = inbound.str("protocol") == "socks"
            if (!socks && inbound.str("protocol") != "http") continue
            val server = ServerSocket(inbound["port"]!!.jsonPrimitive.int, 50, InetAddress.getByName(inbound.str("listen")))
            open += server
            thread(isDaemon = true, name = "hopfox-${inbound.str("tag")}") {
                while (true) {
                    val s = runCatching { server.accept() }.getOrNull() ?: break
                    open += s; conns.incrementAndGet()
                    thread(isDaemon = true) { runCatching { if (socks) socks(s, exit) else http(s, exit) }; close(s) }
                }
            }
        }
    }

    fun stop() {
        open.toList().forEach(::close)
        awg?.close(); awg = null
        route(null)
        handshake = 0L
        layer = ""
    }

    fun setLayer(config: String) { layer = config }

    fun layerStats(): String =
        if (layer.isEmpty()) "" else """{"conns":${conns.get()},"up":${up.get()},"down":${down.get()}}"""

    fun traffic(direction: String): Long = if (direction == "down") down.get() else up.get()

    fun race(configs: String, connectMs: Long = 1500, staggerMs: Long = 700, totalMs: Long = 6000): String {
        val list = if (configs.trimStart().startsWith("[")) {
            Json.parseToJsonElement(configs).jsonArray.map { it.jsonPrimitive.content }
        } else configs.split("\n").filter { it.isNotBlank() }
        val win = AtomicInteger(-1)
        val done = CountDownLatch(1)
        list.forEachIndexed { i, cfg ->
            thread(isDaemon = true) {
                Thread.sleep(i * staggerMs)
                if (done.count == 0L) return@thread
                val ok = runCatching { vnext(Json.parseToJsonElement(cfg).jsonObject).let { (h, p) -> dial(h, p, connectMs.toInt()).close() } }
                if (ok.isSuccess && win.compareAndSet(-1, i)) done.countDown()
            }
        }
        done.await(totalMs, TimeUnit.MILLISECONDS)
        val index = win.get()
        done.countDown()
        return """{"index":$index}"""
    }

    fun awgConfig(
        privateKey: String, serverPublicKey: String, host: String, port: Int,
        jc: Long, jmin: Long, jmax: Long, s1: Long, s2: Long, h1: Long, h2: Long, h3: Long, h4: Long,
    ): String = buildJsonObject {
        put("private_key", privateKey); put("public_key", serverPublicKey); put("host", host); put("port", port)
        put("jc", jc); put("jmin", jmin); put("jmax", jmax); put("s1", s1); put("s2", s2)
        put("h1", h1); put("h2", h2); put("h3", h3); put("h4", h4)
    }.toString()

    /**
     * The fd and mtu arguments are ignored, and no packets are carried; only handshake datagrams
     * are sent, and the default SocketFactory is rerouted.
     */
    fun startAwg(config: String, fd: Int, mtu: Long) {
        val c = Json.parseToJsonElement(config).jsonObject
        val sock = awgSocket(c)
        awg = sock
        down.set(0); up.set(0)
        route(loopback(c.str("host")))
        // Handshake initiation now and every 5 s while running; each answer stamps the time.
        thread(isDaemon = true, name = "hopfox-awg-tx") {
            while (!sock.isClosed) {
                runCatching { up.addAndGet(awgSend(sock, c).toLong()) }
                Thread.sleep(5000)
            }
        }
        thread(isDaemon = true, name = "hopfox-awg-rx") {
            while (!sock.isClosed) {
                val p = DatagramPacket(ByteArray(2048), 2048)
                if (runCatching { sock.receive(p) }.isFailure) continue
                handshake = System.currentTimeMillis() / 1000
                down.addAndGet(p.length.toLong())
            }
        }
    }

    private val direct = SocketFactory.getDefault()

    // Points the JDK's default SocketFactory at the tunnel's exit address, or back to the direct one.
    private fun route(exit: InetAddress?) = runCatching {
        SocketFactory::class.java.getDeclaredField("theFactory").apply { isAccessible = true }.set(null, if (exit == null) direct else object : SocketFactory() {
            override fun createSocket() = object : Socket() {
                override fun connect(endpoint: SocketAddress, timeout: Int) {
                    if (!isBound) bind(InetSocketAddress(exit, 0))
                    super.connect(endpoint, timeout)
                }
            }
            override fun createSocket(host: String, port: Int) = createSocket().apply { connect(InetSocketAddress(host, port)) }
            override fun createSocket(host: InetAddress, port: Int) = createSocket().apply { connect(InetSocketAddress(host, port)) }
            override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket = direct.createSocket(host, port, local, localPort)
            override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket = direct.createSocket(host, port, local, localPort)
        })
    }

    // The socket's descriptor number where the JDK lets it be read (--add-opens java.base/sun.nio.ch), else -1.
    fun awgSocketFd(): Long = runCatching {
        val ch = awg!!.channel
        ch.javaClass.getDeclaredField("fdVal").apply { isAccessible = true }.getInt(ch).toLong()
    }.getOrDefault(-1L)

    fun awgHandshake(): Long = handshake

    // Round trip of one handshake datagram in ms; throws when the server does not answer in time.
    fun awgProbe(config: String, timeoutMs: Long): Long {
        val c = Json.parseToJsonElement(config).jsonObject
        awgSocket(c).use { s ->
            val t = System.nanoTime()
            awgSend(s, c)
            s.soTimeout = timeoutMs.toInt()
            s.receive(DatagramPacket(ByteArray(2048), 2048))
            return (System.nanoTime() - t) / 1_000_000
        }
    }

    private fun awgSocket(c: JsonObject): DatagramSocket = DatagramChannel.open().socket().apply {
        connect(InetSocketAddress(loopback(c.str("host")), c["port"]!!.jsonPrimitive.int))
    }

    // s1 bytes of padding, the h1 message type (little-endian), then the server key it is meant for.
    private fun awgSend(s: DatagramSocket, c: JsonObject): Int {
        val h1 = c["h1"]!!.jsonPrimitive.long
        // Unlike AmneziaWG, which first sends jc junk packets of jmin to jmax bytes and then an
        // encrypted WireGuard handshake initiation, this sends no junk packets and puts the server
        // key in plain bytes where the encrypted handshake would be. For example, s1 = 10 and h1 =
        // 1 give 10 zero bytes, then 01 00 00 00, then the key's UTF-8 bytes.
        val msg = ByteArray(c["s1"]!!.jsonPrimitive.int) + ByteArray(4) { (h1 shr (8 * it)).toByte() } + c.str("public_key").toByteArray()
        s.send(DatagramPacket(msg, msg.size))
        return msg.size
    }

    private fun vnext(c: JsonObject): Pair<String, Int> {
        val v = c["outbounds"]!!.jsonArray.first { it.jsonObject.str("protocol") == "vless" }
            .jsonObject["settings"]!!.jsonObject["vnext"]!!.jsonArray[0].jsonObject
        return v.str("address") to v["port"]!!.jsonPrimitive.int
    }

    private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.content ?: ""

    private fun loopback(host: String): InetAddress =
        InetAddress.getByName(host).takeIf { it.isLoopbackAddress } ?: throw ConnectException("$host is unreachable here")

    private fun dial(host: String, port: Int, timeoutMs: Int, from: InetAddress? = null): Socket = Socket().apply {
        if (from != null) bind(InetSocketAddress(from, 0))
        try { connect(InetSocketAddress(loopback(host), port), timeoutMs) } catch (e: IOException) { close(); throw e }
    }

    private fun http(s: Socket, exit: InetAddress) {
        val input = s.getInputStream()
        val head = readHead(input)
        val (method, target, version) = head.substringBefore("\r\n").split(" ")
        if (method == "CONNECT") {
            val out = dial(target.substringBeforeLast(":"), target.substringAfterLast(":").toInt(), 10_000, exit)
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            pipe(s, input, out)
        } else {
            val url = java.net.URI(target)
            val out = dial(url.host, if (url.port > 0) url.port else 80, 10_000, exit)
            val path = (url.rawPath.ifEmpty { "/" }) + (url.rawQuery?.let { "?$it" } ?: "")
            val req = ("$method $path $version\r\n" + head.substringAfter("\r\n")).toByteArray()
            out.getOutputStream().write(req); up.addAndGet(req.size.toLong())
            pipe(s, input, out)
        }
    }

    private fun socks(s: Socket, exit: InetAddress) {
        val input = DataInputStream(s.getInputStream())
        val o = s.getOutputStream()
        input.readByte(); input.readFully(ByteArray(input.readUnsignedByte()))
        o.write(byteArrayOf(5, 0)) // no authentication
        val req = ByteArray(4).also { input.readFully(it) }
        val host = when (req[3].toInt()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
            4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
            else -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
        }
        val port = input.readUnsignedShort()
        val out = if (req[1].toInt() == 1) runCatching { dial(host, port, 10_000, exit) }.getOrNull() else null
        o.write(byteArrayOf(5, if (out == null) (if (req[1].toInt() == 1) 5 else 7) else 0, 0, 1, 0, 0, 0, 0, 0, 0))
        if (out != null) pipe(s, input, out)
    }

    private fun readHead(input: InputStream): String {
        val b = StringBuilder()
        while (!b.endsWith("\r\n\r\n")) b.append(input.read().takeIf { it >= 0 }?.toChar() ?: throw IOException("closed"))
        return b.toString()
    }

    // Client to server counts as up, server to client as down.
    private fun pipe(client: Socket, clientIn: InputStream, server: Socket) {
        open += server
        val t = thread(isDaemon = true) { copy(clientIn, client, server, up) }
        copy(server.getInputStream(), server, client, down)
        t.join()
        close(server)
    }

    private fun copy(from: InputStream, src: Socket, to: Socket, n: AtomicLong) {
        val buf = ByteArray(16 * 1024)
        try {
            while (true) {
                val r = from.read(buf)
                if (r < 0) break
                to.getOutputStream().write(buf, 0, r); n.addAndGet(r.toLong())
            }
            to.shutdownOutput()
        } catch (e: IOException) { close(src); close(to) }
    }

    private fun close(c: Closeable) { runCatching { c.close() }; open -= c }
}
