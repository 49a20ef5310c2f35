/*
 * Runs one connection attempt for AppStore: it waits for the network, picks a protocol, makes sure
 * credentials exist, may race the xray paths, starts the tunnel service and then checks for a real
 * answer through it before marking the state Up. The attempt number steers the flow: 0 clears the
 * retry memory, 1 is a reconnect that may drop a live tunnel first, and 0 or 2 allow racing in
 * Automatic mode. Fields such as raceTried, stalls, failedReconnects, everUp, activeProto and
 * raceAwg carry state from one attempt to the next. On failure the catch block either ends the
 * round, possibly suggesting another location or switching protocol via connect with attempt 2, or
 * backs off and hands over to stallNext.
 */
package app.fendenix.vpn.data

import android.util.Log
import app.fendenix.hopfoxcore.Hopfoxcore
import app.fendenix.vpn.net.Net
import app.fendenix.vpn.vpn.FendeNixVpnService
import app.fendenix.vpn.vpn.TunnelConfig
import app.fendenix.vpn.vpn.TunnelState
import app.fendenix.vpn.vpn.XrayConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

    internal suspend fun AppStore.connectAttempt(prevJob: Job?, target: Server, forced: String?, attempt: Int) {
            // Records why the protocol was picked; the value "race" later selects a longer probe
            // timeout, and the value also goes into the failure diagnostics.
            var autoReason: String? = null
            // Waits until the previous job has fully finished, so its updates to the shared fields
            // are done before this attempt resets them.
            prevJob?.cancelAndJoin()
            var server = target
            try {
                connectingSince = System.currentTimeMillis()
                Api.tunnelProxyPort = null
                // hopId grows by one on each attempt. Connecting steps 0, 1 and 2 mark progress,
                // and the catch block reads the step back as failStep.
                _state.update { it.copy(hopId = it.hopId + 1, connection = ConnectionState.Connecting(0), exitIp = null, sessionStart = null, suggest = null, connectingSince = connectingSince) }
                // offline: flag it and wait for the network before the attempt starts
                if (!Net.online(app)) {
                    _state.update { it.copy(noInternet = true) }
                    // Polls once a second with no limit; delay is cancellable, so a later attempt
                    // that cancels this job ends the wait.
                    while (!Net.online(app)) delay(1000)
                    _state.update { it.copy(noInternet = false) }
                    // Restarting the clock keeps the offline wait out of the elapsed_ms reported
                    // on failure.
                    connectingSince = System.currentTimeMillis()
                    _state.update { it.copy(connectingSince = connectingSince) }
                }
                val autoMode = ui.settings.protocol == Protocol.Automatic
                // A forced protocol wins; otherwise Automatic asks AutoProto, and any other
                // setting uses the server's own protocol.
                var proto = forced ?: if (autoMode) {
                    val (chosen, why) = AutoProto.decide(app, server, ui.homeIp)
                    Log.i("FendeNixStore", "auto protocol: $chosen ($why)")
                    autoReason = why
                    chosen
                } else protocolFor(server)
                // Because && binds tighter than ||, this is true when there are no credentials at
                // all, or when awg is chosen and the AWG address is null or empty.
                val needCreds = credentials == null || proto == "awg" && credentials?.awg?.address.isNullOrEmpty()
                val tunnel = FendeNixVpnService.state.value
                val tunnelLive = tunnel !is TunnelState.Down && tunnel !is TunnelState.Blocked
                // a reconnect that needs new credentials drops the live tunnel first
                if (attempt == 1 && needCreds && tunnelLive) {
                    if (ui.settings.killSwitch) FendeNixVpnService.block(app) else FendeNixVpnService.stop(app)
                    // Waits up to 3 s for the service to report Down or Blocked; a timeout is
                    // ignored and the attempt goes on.
                    withTimeoutOrNull(3000) { FendeNixVpnService.state.first { it is TunnelState.Down || it is TunnelState.Blocked } }
                }
                // The flag asks for AWG credentials too when the chosen protocol is awg.
                var creds = ensureCredentials(proto == "awg")
                if (proto == "awg") awaitAwgPeer()
                _state.update { it.copy(connection = ConnectionState.Connecting(1)) }
                activeProto = proto
                // first attempt: retry counters and race memory start over
                if (attempt == 0) {
                    // Only a fresh start clears these; attempts 1 and 2 keep the counters so
                    // backoff and race exclusion build up across rounds.
                    autoSwitched = false; stalls = 0; failedReconnects = 0; stallTried.clear()
                    autoKey = AutoProto.networkKey(ui.homeIp, ui.servers.map { it.ip })
                    raceTried.clear(); raceAwg = null; everUp = false
                }
                // Auto mode races the xray paths (and locations) for one that answers
                if (autoMode && proto != "awg" && (attempt == 0 || attempt == 2)) {
                    _state.update { it.copy(connection = ConnectionState.Connecting(0)) }
                    // Returns the answering server and protocol as a pair, or null when nothing
                    // answered.
                    val raced = racePaths(server, proto, creds.xrayUuid)
                    if (raced == null) {
                        // Falls back to AWG only when this server has an AWG config and AWG is not
                        // marked bad for this network key.
                        if (server.awg != null && !AutoProto.isBad(app, autoKey, "awg")) {
                            proto = "awg"
                            activeProto = "awg"
                            autoReason = "race: nothing answered, trying AmneziaWG"
                            creds = ensureCredentials(true)
                            awaitAwgPeer()
                        } else {
                            _state.update { it.copy(connection = ConnectionState.Connecting(1)) }
                            // Both xray paths count as tried, so the catch block will not race
                            // back into either of them.
                            raceTried.addAll(listOf("reality", "xhttp"))
                            error(if (ui.settings.switchLocation) "no answer from any location on this network" else "${server.city} does not answer on this network")
                        }
                    } else {
                        val winner = raced.first
                        // The race may answer through another location; the selection moves to the
                        // winner and the user is told.
                        if (winner.id != server.id) {
                            showToast("${server.city} does not answer on this network, connected via ${winner.city}")
                            select(winner.id)
                        }
                        server = winner
                        proto = raced.second
                        activeProto = proto
                        autoReason = "race"
                    }
                    _state.update { it.copy(connection = ConnectionState.Connecting(1)) }
                }
                raceTried.add(proto)
                // True when AutoProto still offers a protocol not yet tried in this race; it
                // shortens the handshake and probe timeouts below so the switch comes sooner.
                val raceOn = autoMode && (attempt == 0 || attempt == 2) &&
                    AutoProto.next(app, autoKey, proto, server)?.let { it !in raceTried } == true
                // test hook: while active, TestBreak swaps in its node and a dummy UUID
                val breakOn = TestBreak.on(app, proto)
                val startServer = TestBreak.server(app, server)
                // The returned generation tags this start, so states left over from earlier starts
                // can be told apart.
                val gen = FendeNixVpnService.start(app, TunnelConfig(
                    startServer, if (breakOn) "00000000-0000-4000-8000-000000000000" else creds.xrayUuid, proto,
                    creds.awg?.privateKey ?: "", creds.awg?.address ?: "", panelXmux, panelLayer
                ))
                // Up and Error match only this generation; any other state except Starting ends
                // the wait. The whole wait is capped at 10 s.
                when (val outcome = withTimeoutOrNull(10_000) {
                    FendeNixVpnService.state.first { s ->
                        when (s) {
                            is TunnelState.Up -> s.gen == gen
                            is TunnelState.Error -> s.gen == gen
                            else -> s !is TunnelState.Starting
                        }
                    }
                }) {
                    null -> error("the tunnel did not start in time")
                    is TunnelState.Up -> { if (outcome.gen != gen) return }
                    is TunnelState.Error -> if (outcome.gen == gen) error(outcome.message) else return
                    is TunnelState.Starting -> return
                    // Down or Blocked here means something stopped the tunnel while it was
                    // starting.
                    TunnelState.Down, TunnelState.Blocked -> error("the tunnel was stopped")
                }
                _state.update { it.copy(connection = ConnectionState.Connecting(2)) }

                if (proto == "awg") {
                    // wait for the AmneziaWG handshake with the node, with a hard deadline
                    val hsSec = if (raceOn) 4 else 5
                    // Polls every 250 ms until the handshake value is positive, giving up after 4
                    // s while racing or 5 s otherwise.
                    withTimeoutOrNull(hsSec * 1000L) { while (Hopfoxcore.awgHandshake() <= 0L) delay(250) }
                        ?: error("no AmneziaWG handshake with the node (UDP blocked on this network?)")
                }
                // one real answer through the living tunnel
                val viaRace = autoReason == "race"
                // For example, racing on a race-won path gives 10 s, racing otherwise gives 5 s,
                // and with no race the probe gets 12 s.
                val probeSec = if (raceOn && viaRace) 10 else if (raceOn) 5 else 12
                val exit = withTimeoutOrNull(probeSec * 1000L) { connectIpLookup(proto, raceOn, attempt, viaRace, server) }
                    ?: error("no answer through the tunnel")
                // the watchdog starts from the current traffic counters
                lastDown = Hopfoxcore.traffic("down"); lastUp = Hopfoxcore.traffic("up")
                // Resets the watchdog only after the baseline counters are read, so it measures
                // traffic from this point on.
                watchdogReset()
                // Only xray protocols get the local HTTP proxy port; AWG leaves it unset.
                Api.tunnelProxyPort = if (proto != "awg") XrayConfig.HTTP_PORT else null
                // Session totals are zeroed and the speed history starts as 60 zero samples.
                _state.update { it.copy(connection = ConnectionState.Up, exitIp = exit, sessionStart = System.currentTimeMillis(), downMbps = 0.0, upMbps = 0.0, sessionDown = 0L, sessionUp = 0L, history = List(60) { 0f }) }
                // remember on this network what worked
                if (autoMode) AutoProto.remember(app, autoKey, proto, true)
                // A success clears any bad mark this protocol had on this network.
                AutoProto.markBad(app, autoKey, proto, false)
                failedReconnects = 0; everUp = true
                pushRecent(server.id)
                // One-shot flag: it is cleared before the campaign is shown, so it shows once.
                if (campaignAfterUp) { campaignAfterUp = false; showCampaign(false) }
                reportSession(server.code, "connect", proto = proto)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                Log.w("FendeNixStore", "connect failed: $e")
                // byte counters of the failed attempt
                val finalTx = Hopfoxcore.traffic("up"); val finalRx = Hopfoxcore.traffic("down")
                Api.tunnelProxyPort = null
                // The step the attempt had reached: 0 is before the tunnel start, 1 while it
                // starts, 2 during the handshake or probe; a state other than Connecting counts as
                // 0.
                val failStep = (ui.connection as? ConnectionState.Connecting)?.step
                // AWG is marked bad only when it failed after credentials and peer were ready, at
                // step 1 or later.
                if (activeProto == "awg" && (failStep ?: 0) >= 1) AutoProto.markBad(app, autoKey, "awg", true)
                var nextProto = AutoProto.next(app, autoKey, activeProto, server)
                // a running AWG probe decides whether AWG is worth the next round
                if (nextProto == "awg" && attempt == 2) {
                    raceAwg?.let { probe ->
                        val probeMs = withTimeoutOrNull(8_000) { probe.await() }
                        if (probeMs == null) { Log.w("FendeNixStore", "race: awg probe did not answer in time"); nextProto = null }
                        else if (probeMs < 0) { Log.w("FendeNixStore", "race: awg probe failed"); AutoProto.markBad(app, autoKey, "awg", true); nextProto = null }
                    }
                    raceAwg = null
                }
                // never race into a protocol already tried in this race
                if (nextProto != null && nextProto in raceTried) nextProto = null
                val autoNow = ui.settings.protocol == Protocol.Automatic
                // A first attempt that failed once the tunnel was starting counts as the first
                // stall.
                if (attempt == 0 && (failStep ?: 0) >= 1) { stalls = 1; lastStall = System.currentTimeMillis() }
                val killSwitch = ui.settings.killSwitch
                // a server that never came up and keeps failing: suggest another location
                val keepsFailing = !ui.settings.switchLocation && !everUp && failedReconnects >= 2
                // For example, attempt 0 in Automatic mode with nextProto xhttp and failStep 1
                // makes this false, so the round ends and switches protocol instead. Recovery also
                // needs at least one stall and, without a kill switch, fewer than MAX_RECONNECTS
                // failures.
                val canRecover = (attempt == 1 || (attempt == 0 || attempt == 2) && !(autoNow && nextProto != null && (failStep ?: 0) >= 1)) &&
                    stalls >= 1 && (killSwitch || failedReconnects < MAX_RECONNECTS)
                if (!canRecover || keepsFailing) {
                    val quickSwitch = autoNow && (attempt == 0 || attempt == 2) && (failStep ?: 0) >= 1 && nextProto != null
                    // With the kill switch on, a quick switch blocks traffic instead of stopping
                    // the tunnel.
                    if (killSwitch && quickSwitch) FendeNixVpnService.block(app)
                    else FendeNixVpnService.stop(app)
                    val fallback = if (keepsFailing) {
                        // Suggests the first location by ping that is not this one, is not locked
                        // and has a ping value.
                        ui.serversByPing.firstOrNull { it.id != server.id && !ui.isLocked(it) && ui.ping(it) != null }
                            ?.let { Suggestion(server.city, it.id, it.city) }
                    } else null
                    _state.update { it.copy(connection = ConnectionState.Down, lastError = e.message, suggest = fallback) }
                    // The toast is skipped when a suggestion is shown instead.
                    if (fallback == null) showToast("Connection failed: ${e.message}")
                    reportSession(server.code, "fail", reason = e.message?.take(60), proto = activeProto)
                    // diagnostics of the failed round
                    Diag.event("connect_fail", server.code, activeProto, mapOf(
                        "step" to failStep, "error" to e.toString(), "elapsed_ms" to (System.currentTimeMillis() - connectingSince),
                        "ping_ms" to ui.ping(server), "home_ip" to ui.homeIp,
                        "awg_handshake" to Hopfoxcore.awgHandshake(),
                        "tx" to finalTx, "rx" to finalRx,
                        "attempt" to attempt, "auto_mode" to (ui.settings.protocol == Protocol.Automatic && server.awg != null),
                        "auto_reason" to autoReason))
                    if (quickSwitch) {
                        // Records on this network that the failed protocol did not work.
                        AutoProto.remember(app, autoKey, activeProto, false)
                        showToast("Trying ${AutoProto.name(nextProto!!)} instead\u2026")
                        // probe AWG alongside while XHTTP is tried
                        if (nextProto == "xhttp" && "awg" !in raceTried && server.awg != null && !AutoProto.isBad(app, autoKey, "awg"))
                            // Runs an AWG probe in parallel; if attempt 2 fails too, the catch
                            // block awaits it to decide whether AWG comes next.
                            raceAwg = scope.async { awgProbe(server) }
                        // Starts the next round with the next protocol as attempt 2.
                        connect(server.id, nextProto, 2)
                    }
                    // The round ends here; neither backoff nor stallNext runs.
                    return
                }
                // each failed reconnect widens the next wait; before the tunnel
                // was ever up, the retry follows quickly
                failedReconnects++
                if (killSwitch) FendeNixVpnService.block(app) else FendeNixVpnService.stop(app)
                reportSession(server.code, "fail", reason = e.message?.take(60), proto = activeProto)
                Diag.event("connect_fail", server.code, activeProto, mapOf(
                    "step" to failStep, "error" to e.toString(), "elapsed_ms" to (System.currentTimeMillis() - connectingSince),
                    "ping_ms" to ui.ping(server), "home_ip" to ui.homeIp,
                    "awg_handshake" to Hopfoxcore.awgHandshake(),
                    "tx" to finalTx, "rx" to finalRx,
                    "attempt" to attempt, "stall" to stalls, "failed_reconnects" to failedReconnects))
                // Once the tunnel has been up, the wait doubles per failure: 1 failure gives 1000
                // ms, 3 give 4000 ms, 6 give 1000 shl 5 = 32000 ms, which the cap cuts to 20000
                // ms. Before the first success the wait is always 300 ms.
                val backoff = if (everUp) minOf(20_000L, 1_000L shl minOf(failedReconnects - 1, 5)) else 300L
                delay(backoff)
                // AWG that failed at step 0 makes reality the active protocol for the next round.
                if ((failStep ?: 0) == 0 && activeProto == "awg") {
                    // AWG failed before the tunnel came up: the next round uses reality
                    activeProto = "reality"
                }
                // stallNext takes over the retry from here, with the failure message as its
                // reason.
                stallNext(server, "reconnect failed: ${e.message}")
            }
    }
