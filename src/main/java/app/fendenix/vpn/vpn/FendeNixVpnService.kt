/*
 * Runs an Android VPN service that opens a tun interface routing all IPv4 and IPv6 traffic and
 * hands its descriptor to the Hopfoxcore engine, configured either for AmneziaWG or for xray. The
 * same service can instead hold a tun with no engine behind it, which blackholes traffic for the
 * kill switch. Callers use the companion's start, block and stop, which bump a shared generation
 * counter, write the newest request into the one-slot pending mailbox and send an Intent.
 * onStartCommand turns each Intent into a task on a single worker thread, and establish compares
 * generations before and after starting the engine so superseded attempts never publish Up.
 * Progress is published through the state flow as Starting, Up, Error, Blocked or Down.
 */
package app.fendenix.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import app.fendenix.hopfoxcore.Hopfoxcore
import app.fendenix.vpn.MainActivity
import app.fendenix.vpn.R
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class FendeNixVpnService : VpnService() {
    /**
     * Descriptor of the kill-switch tun; it stays open so the blackhole stays in place, and
     * closeBlock releases it once a real tunnel has been established or on shutdown.
     */
    private var blockPfd: ParcelFileDescriptor? = null

    /**
     * A single thread runs tasks in submission order, so a stop queued after a start is handled
     * after that start.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "fendenix-tunnel")
    }

    // Build/tear-down runs on the single worker thread so establish() and
    // shutdown() never interleave.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                worker.execute(Runnable {
                    shutdown()
                    // start() writes pending before sending its Intent, so a connect issued right
                    // after a disconnect keeps the service alive for the queued request.
                    if (pending == null) stopSelf()
                })
                return START_NOT_STICKY
            }
            ACTION_BLOCK -> {
                // block() uses startForegroundService, so startForeground has to be called here
                // before any slower work is queued.
                ensureChannel(this)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(
                        NOTIFICATION_ID,
                        notification("Reconnecting… Traffic is blocked until the tunnel is back"),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                    )
                } else {
                    startForeground(NOTIFICATION_ID, notification("Reconnecting… Traffic is blocked until the tunnel is back"))
                }
                worker.execute(Runnable {
                    // A newer connect request takes precedence over blocking.
                    if (pending == null) {
                        runCatching { blockTraffic() }
                            .onFailure { Log.e(TAG, "block failed", it) }
                    }
                })
                return START_STICKY
            }
        }

        // pending is read once, because callers on other threads can replace it at any moment;
        // this snapshot is what the worker task receives.
        val req = pending
        ensureChannel(this)
        val title = req?.let { "Connecting to ${it.second.server.city}…" } ?: "FendeNix VPN"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification(title),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification(title))
        }
        // Nothing is queued, for example a sticky restart after the request was cancelled; the
        // service still enters the foreground first, then leaves at once.
        if (req == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // If another start arrives before this task runs, the generation moves on and establish
        // returns without building anything.
        worker.execute(Runnable { establish(req.first, req.second) })
        return START_STICKY
    }

    override fun onRevoke() {
        // Advancing the generation makes any in-flight establish discard its result, and clearing
        // pending lets shutdown report Down.
        generation.incrementAndGet()
        pending = null
        worker.execute(Runnable {
            shutdown()
            stopSelf()
        })
    }

    override fun onDestroy() {
        // The shutdown task is queued before worker.shutdown(), which still runs already submitted
        // tasks but accepts no new ones.
        worker.execute(Runnable { shutdown() })
        worker.shutdown()
        super.onDestroy()
    }

    private fun establish(g: Int, cfg: TunnelConfig) {
        // A request is stale once any later start, block, stop or revoke has incremented the
        // counter.
        if (g != generation.get()) {
            Log.i(TAG, "request $g superseded, skipping")
            return
        }
        try {
            val awg = cfg.protocol == "awg"
            // The AmneziaWG path uses AWG_MTU (1420); the xray path uses 1500. The same value is
            // passed to the engine.
            val mtu = if (awg) AWG_MTU else 1500
            val b = Builder()
                .setSession("FendeNix VPN")
                .setMtu(mtu)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .addDnsServer("1.1.1.1")
                .addDnsServer("1.0.0.1")
            if (awg) {
                val virtual = cfg.awgAddress.substringBefore("/")
                require(virtual.isNotEmpty()) { "no AmneziaWG address for this device" }
                b.addAddress(virtual, 32)
            } else {
                // Fixed tun addresses for the xray path; here this app is excluded wholesale,
                // while the AmneziaWG path protects its one socket below instead.
                b.addAddress("10.66.66.2", 32)
                    .addAddress("fd66:6666::2", 128)
                    // Our own process routes directly so the core's sockets
                    // never loop into the tun.
                    .addDisallowedApplication(packageName)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                b.setMetered(false)
            }
            // Builder.establish returns null when the user has not granted VPN permission.
            val pfd = b.establish()
                ?: throw IllegalStateException("VPN permission was not granted")

            // The old engine and any blocker are torn down only after the new tun exists, so with
            // the kill switch on there is no window without a tun.
            Hopfoxcore.stop()
            closeBlock()
            // detachFd passes ownership of the descriptor to the engine; the ParcelFileDescriptor
            // will no longer close it.
            val fd = pfd.detachFd()
            Log.i(TAG, "gen $g: tun established, fd=$fd; starting engine (${cfg.protocol})")
            val tStart = System.currentTimeMillis()
            if (awg) {
                val params = cfg.server.awg
                    ?: error("${cfg.server.city} has no AmneziaWG")
                Hopfoxcore.startAwg(
                    Hopfoxcore.awgConfig(
                        cfg.awgPrivateKey, params.serverPublicKey,
                        cfg.server.ip, params.port,
                        params.jc.toLong(), params.jmin.toLong(), params.jmax.toLong(),
                        params.s1.toLong(), params.s2.toLong(), params.h1, params.h2, params.h3, params.h4,
                    ),
                    fd, mtu.toLong(),
                )
                // Keep the AmneziaWG socket itself out of the tunnel.
                val awgFd = Hopfoxcore.awgSocketFd().toInt()
                // An unprotected socket is only logged; bring-up continues.
                if (awgFd < 0 || !protect(awgFd)) {
                    Log.w(TAG, "gen $g: awg socket not protected (fd=$awgFd)")
                }
            } else {
                XrayConfig.pickPorts()
                Hopfoxcore.setLayer(XrayConfig.layerJson(cfg))
                // The xray path always runs with MTU 1500 and listens on XrayConfig.SOCKS_PORT.
                Hopfoxcore.start(XrayConfig.build(cfg), fd, 1500, XrayConfig.SOCKS_PORT)
            }
            Log.i(TAG, "gen $g: engine up in ${System.currentTimeMillis() - tStart} ms")
            // A disconnect/requeue during startup already advanced the
            // generation; don't let this stale bring-up report Up or steal
            // the pending slot.
            if (g != generation.get()) return

            // Reached only while this generation is still current, so the pending slot still
            // belongs to this request.
            pending = null
            state.value = TunnelState.Up(g)
            getSystemService(NotificationManager::class.java)?.notify(
                NOTIFICATION_ID,
                notification("Connected · ${cfg.server.city}, ${cfg.server.countryName}"),
            )
        } catch (e: Exception) {
            Log.e(TAG, "gen $g: tunnel failed", e)
            // A newer request waiting in the slot is left alone for its own worker task.
            if (pending?.first == g) pending = null
            // updateState is false so the UI sees Error rather than Blocked; if the blocker cannot
            // be built either, the else branch stops everything.
            if (killSwitch && runCatching { blockTraffic(updateState = false) }.isSuccess) {
                // Fail closed: the dead tunnel is replaced, on this same
                // generation, by a traffic blocker.
                state.value = TunnelState.Error(g, e.message ?: e.javaClass.simpleName)
            } else {
                runCatching { Hopfoxcore.stop() }
                stopForeground(STOP_FOREGROUND_REMOVE)
                state.value = TunnelState.Error(g, e.message ?: e.javaClass.simpleName)
                // The service stays alive when a newer request is already queued.
                if (pending == null) stopSelf()
            }
        }
    }

    // Kill-switch mode: keep the device explicitly tunneled but traffic-less.
    // A tun whose routes go nowhere blackholes every routed packet (IPv4 and
    // IPv6), and addDisallowedApplication keeps this process's sockets on the
    // real network so new tunnel attempts can reach the servers.
    private fun blockTraffic(updateState: Boolean = true) {
        val pfd = Builder()
            .setSession("FendeNix VPN")
            .setMtu(1500)
            .addAddress("10.66.66.2", 32)
            .addAddress("fd66:6666::2", 128)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDisallowedApplication(packageName)
            .setBlocking(false)
            .establish() ?: throw IllegalStateException("VPN permission was not granted")
        // As in establish, the engine and the previous blocker are dropped only after the new
        // blocking tun exists.
        runCatching { Hopfoxcore.stop() }
        closeBlock()
        blockPfd = pfd
        Log.i(TAG, "kill switch: traffic blocked")
        if (updateState) state.value = TunnelState.Blocked
    }

    /**
     * Close errors are swallowed, and the field is cleared either way, so repeated calls do
     * nothing further.
     */
    private fun closeBlock() {
        blockPfd?.let { runCatching { it.close() } }
        blockPfd = null
    }

    private fun shutdown() {
        Log.i(TAG, "shutdown")
        runCatching { Hopfoxcore.stop() }.onFailure { Log.e(TAG, "engine stop failed", it) }
        closeBlock()
        // The state update is skipped when a request is pending, but the foreground notification
        // is removed either way.
        stopForeground(STOP_FOREGROUND_REMOVE)
        // A queued start will publish Starting/Up again; only report Down
        // when nothing is pending.
        if (pending == null) state.value = TunnelState.Down
    }

    private fun notification(text: String): Notification {
        // Request codes 0 and 1 keep the open and disconnect PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, FendeNixVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing with setOnlyAlertOnce, so re-notifying with the same ID (Connecting → Connected)
        // updates the text without alerting again.
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("FendeNix VPN")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(Notification.Action.Builder(null, "Disconnect", stop).build())
            .build()
    }

    companion object {
        const val TAG = "FendeNixVpn"
        const val CHANNEL = "tunnel"
        private const val NOTIFICATION_ID = 1
        const val ACTION_STOP = "app.fendenix.vpn.STOP"
        const val ACTION_BLOCK = "app.fendenix.vpn.BLOCK"
        const val ACTION_START = "app.fendenix.vpn.START"

        /** Tunnel request lifecycle, observed by the UI. */
        val state = MutableStateFlow<TunnelState>(TunnelState.Down)

        /** Kill switch on → a failed tunnel is replaced by a traffic blocker instead of stopping. */
        @Volatile
        var killSwitch = false

        const val AWG_MTU = 1420

        /**
         * Every start, block, stop and revoke increments this; a request's number is compared
         * against it to detect supersession.
         */
        private val generation = AtomicInteger(0)

        // One-slot mailbox: a connect/switch is an offer of the *latest* wish,
        // so a slow bring-up is superseded by the next offer instead of
        // replaying every queued one. The newest request always wins.
        @Volatile
        private var pending: Pair<Int, TunnelConfig>? = null

        fun ensureChannel(ctx: Context) {
            // No channel is created if the NotificationManager is unavailable; an existing channel
            // is left unchanged.
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL, "VPN connection", NotificationManager.IMPORTANCE_LOW
                    ).apply {
                        description = "Shows while the tunnel is open"
                        setShowBadge(false)
                    }
                )
            }
        }

        /** Queue a tunnel (re)build and return its generation. */
        fun start(ctx: Context, cfg: TunnelConfig): Int {
            // Example: with the counter at 4 this returns 5; a second call before the worker runs
            // makes it 6, so any task holding 5 is skipped in establish.
            val g = generation.incrementAndGet()
            // pending is written before the Intent is sent, so onStartCommand always finds the
            // request.
            pending = g to cfg
            state.value = TunnelState.Starting(g)
            ctx.startForegroundService(
                Intent(ctx, FendeNixVpnService::class.java).setAction(ACTION_START)
            )
            return g
        }

        /** Enter kill-switch mode: cancels any pending (re)connect so an
         *  in-flight attempt can never dismantle the blocker underneath. */
        fun block(ctx: Context) {
            // Once the counter has moved, an attempt already running returns before reporting Up
            // and leaves pending untouched.
            generation.incrementAndGet()
            pending = null
            ctx.startForegroundService(
                Intent(ctx, FendeNixVpnService::class.java).setAction(ACTION_BLOCK)
            )
        }

        /** Pause everything: drop any queued request and tear the tunnel down. */
        fun stop(ctx: Context) {
            generation.incrementAndGet()
            pending = null
            // startService is used rather than startForegroundService; from the background it can
            // throw IllegalStateException, which is only logged, but the generation bump and the
            // cleared slot have already taken effect.
            try {
                ctx.startService(Intent(ctx, FendeNixVpnService::class.java).setAction(ACTION_STOP))
            } catch (e: IllegalStateException) {
                Log.w("FendeNixTunnel", "stop from background: $e")
            }
        }
    }

}
