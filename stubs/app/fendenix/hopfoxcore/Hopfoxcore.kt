// Stand-in for the native tunnel engine (app.fendenix.hopfoxcore, a native library that is not served).
// Only the members the app calls, with the types its callers use.
package app.fendenix.hopfoxcore

object Hopfoxcore {
    fun start(config: String, fd: Int, mtu: Int, socksPort: Int): Unit = TODO()
    fun stop(): Unit = TODO()
    fun setLayer(config: String): Unit = TODO()
    fun layerStats(): String = TODO()
    fun traffic(direction: String): Long = TODO()
    fun race(configs: String, connectMs: Long = 1500, staggerMs: Long = 700, totalMs: Long = 6000): String = TODO()
    fun awgConfig(
        privateKey: String, serverPublicKey: String, host: String, port: Int,
        jc: Long, jmin: Long, jmax: Long, s1: Long, s2: Long, h1: Long, h2: Long, h3: Long, h4: Long,
    ): String = TODO()
    fun startAwg(config: String, fd: Int, mtu: Long): Unit = TODO()
    fun awgSocketFd(): Long = TODO()
    fun awgHandshake(): Long = TODO()
    fun awgProbe(config: String, timeoutMs: Long): Long = TODO()
}
