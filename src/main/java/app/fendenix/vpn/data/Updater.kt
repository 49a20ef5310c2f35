/*
 * Checks for, fetches and installs app updates. latest asks the panel for the newest release, and
 * isNewer decides whether it beats the running version. download streams the APK into the cache
 * directory while hashing it. install, or a tap on the notification from notifyReady, then passes
 * that file to the package installer, so download must finish first. The notification uses the
 * channel from FendeNixVpnService.
 */
package app.fendenix.vpn.data

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.fendenix.vpn.R
import app.fendenix.vpn.vpn.FendeNixVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/** In-app updates: the panel's newest Android release, its download, and the installer. */
object Updater {
    /**
     * A fixed id, so a later notifyReady replaces the earlier notification instead of adding a
     * second one.
     */
    private const val NOTIFICATION_ID = 2

    /** The newest release the panel offers; its apk path is relative to the panel base. */
    suspend fun latest(token: String?): AndroidRelease = Api.request("v1/app/android", "GET", token)

    /** Compares dotted numbers part by part: "0.10.0" is newer than "0.9.5"; missing parts count as 0. */
    fun isNewer(version: String, current: String): Boolean {
        // Parts that are not numbers count as 0: "1.2-beta" is read as [1, 0], so it is not newer
        // than "1.2".
        val a = version.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        // Versions that are equal part by part, such as "1.0" and "1", are not newer.
        return false
    }

    /** Downloads the APK into the cache, from the current route first, then the relays'
     *  download names; a size or SHA-256 that does not match the release fails that source. */
    suspend fun download(app: Context, release: AndroidRelease, progress: (Long, Long) -> Unit): File =
        withContext(Dispatchers.IO) {
            // Named after the last segment of the apk path; a path ending in "/" gives
            // "update.apk". Every source writes over this same file.
            val file = File(app.cacheDir, release.apk.substringAfterLast('/').ifEmpty { "update.apk" })
            var last: Exception? = null
            // Sources are tried in order, and the first one that passes every check is returned.
            for (base in listOf(Routes.current()) + Routes.downloadBases()) {
                try {
                    val req = Request.Builder().url("$base/${release.apk.removePrefix("/")}").build()
                    Api.client.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) throw IOException("$base: HTTP ${resp.code}")
                        val body = resp.body ?: throw IOException("$base: no body")
                        // release.size is used when positive. Otherwise OkHttp's contentLength is
                        // used, which is -1 when unknown, so progress can receive a total of -1.
                        val total = if (release.size > 0) release.size else body.contentLength()
                        val sha = MessageDigest.getInstance("SHA-256")
                        var got = 0L
                        body.byteStream().use { input ->
                            file.outputStream().use { out ->
                                val buf = ByteArray(64 * 1024)
                                while (true) {
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    out.write(buf, 0, n)
                                    // The hash is fed the same bytes that are written, so the
                                    // check covers exactly what is on disk.
                                    sha.update(buf, 0, n)
                                    got += n
                                    // Called once per read on the IO dispatcher's thread, not on
                                    // the caller's thread.
                                    progress(got, total)
                                }
                            }
                        }
                        // The size is checked only when release.size is positive, and the hash
                        // only when sha256 is non-empty.
                        if (release.size > 0 && got != release.size) throw IOException("$base: size $got, expected ${release.size}")
                        // Lowercase hex with two digits per byte; the comparison ignores case.
                        val hex = sha.digest().joinToString("") { "%02x".format(it) }
                        if (release.sha256.isNotEmpty() && !hex.equals(release.sha256, ignoreCase = true)) {
                            throw IOException("$base: SHA-256 mismatch")
                        }
                    }
                    return@withContext file
                } catch (e: IOException) {
                    // A failed or mismatched download is removed before the next source is tried.
                    file.delete()
                    last = e
                }
            }
            throw last ?: IOException("no download source")
        }

    /**
     * Used by both install and notifyReady, so both open the same installer intent. NEW_TASK is
     * needed because it is started from a Context that is not an activity.
     */
    private fun installIntent(file: File): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /** Hands the APK to the system package installer. */
    fun install(app: Context, file: File) {
        app.startActivity(installIntent(file))
    }

    /** A notification on the tunnel's channel that installs the update when tapped. */
    fun notifyReady(app: Context, version: String, file: File) {
        FendeNixVpnService.ensureChannel(app)
        // Request code 2 and FLAG_IMMUTABLE; a tap sends the install intent unchanged.
        val open = PendingIntent.getActivity(app, 2, installIntent(file), PendingIntent.FLAG_IMMUTABLE)
        // If the NotificationManager is unavailable, nothing is posted and nothing is reported.
        app.getSystemService(NotificationManager::class.java)?.notify(
            NOTIFICATION_ID,
            Notification.Builder(app, FendeNixVpnService.CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("FendeNix VPN $version is ready")
                .setContentText("Tap to install the update")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
    }
}
