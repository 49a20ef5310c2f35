package app.fendenix.vpn.data

import android.util.Log

/**
 * Returns the probe time in ms, or -1 when there are no AWG credentials, the probe gives no
 * result, or any step throws.
 */
suspend fun AppStore.awgProbe(srv: Server): Long {
        val ms = runCatching {
            val creds = ensureCredentials(true).awg
                ?: return@runCatching -1L
            // Wait for the AWG peer before probing; any failure counts as -1.
            awaitAwgPeer()
            AutoProto.probeAwg(TestBreak.server(app, srv), creds) ?: -1L
        }.getOrElse { -1L }
        Log.i("FendeNixStore", "race: awg probe $ms ms")
        return ms
    }
