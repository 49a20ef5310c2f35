// Stand-in for the Android host around the app under Robolectric: it runs the services the app
// starts and stops (through Robolectric's service controller), turns the main looper in step with
// the wall clock, answers the VPN consent screen as the person says, plays the browser for the pages
// the app opens (a GET, as a browser would, printing what it shows), tells of the installer and other
// activities the app starts, and plays the notification shade and the system's VPN revoke.
// The start and the tests drive the app through it.
package app.fendenix.stubs.host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import app.fendenix.vpn.vpn.FendeNixVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

object Host {
    private var vpn: ServiceController<FendeNixVpnService>? = null
    private var startId = 0

    /** Pages and other activities the app opened outside itself, in order. */
    val opened = mutableListOf<Intent>()

    private val app get() = RuntimeEnvironment.getApplication()

    /** The running VPN service, if the app started one. */
    val service: FendeNixVpnService? get() = vpn?.get()

    private var clockApp: Any? = null
    private var wall = 0L

    // The wall clock: System's own time calls give the main looper's clock here.
    private fun wallMs() = java.time.Instant.now().toEpochMilli()

    /**
     * Runs the app for [ms] of wall time, a step at a time: each step turns the main looper for the real
     * time that passed since the last one (drawing between calls included), while the app's threads work.
     */
    fun run(ms: Long) {
        val end = wallMs() + ms
        while (true) {
            val now = wallMs()
            if (app !== clockApp) { clockApp = app; wall = now }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - wall))
            wall = now
            pump()
            if (now >= end) return
            Thread.sleep(minOf(20L, end - now))
        }
    }

    /** Runs until [done] holds or [ms] of clock pass; gives whether it held. */
    fun until(ms: Long, done: () -> Boolean): Boolean {
        var left = ms
        while (left > 0) {
            if (done()) return true
            run(50)
            left -= 50
        }
        return done()
    }

    /** The VPN consent screen the activity asked for, if any (plain starts, without a request code, are passed over). */
    fun consentAsked(activity: Activity): Intent? {
        val shadow = shadowOf(activity)
        while (shadow.peekNextStartedActivityForResult()?.requestCode?.let { it < 0 } == true) shadow.nextStartedActivityForResult
        return shadow.peekNextStartedActivityForResult()?.intent
    }

    /** The person's answer on the consent screen, handed back to the activity. */
    fun answerConsent(activity: Activity, granted: Boolean) {
        val asked = shadowOf(activity).nextStartedActivityForResult ?: return
        if (granted) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(asked.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** The app's posted notifications, as the shade shows them. */
    fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** A tap in the shade on the action titled [title], or on the notification with that title; false if none. */
    fun action(title: String): Boolean {
        val shown = notifications()
        val intent = shown.flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title.toString() == title }?.actionIntent
            ?: shown.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == title }?.contentIntent
            ?: return false
        intent.send()
        return true
    }

    /** The system takes the VPN away from the app (another VPN app, or the person in Settings). */
    fun revoke() = service?.onRevoke()

    private fun pump() {
        val shadowApp = shadowOf(app)
        // Any stop request, for whichever service, destroys the VPN service here, whereas Android
        // stops only the service that was named.
        vpn?.let { if (shadowOf(it.get()).isStoppedBySelf || shadowApp.nextStoppedService != null) { it.destroy(); vpn = null } }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            // Starts of other services are dropped, whereas Android would run them.
            if (intent.component?.className != FendeNixVpnService::class.java.name) continue
            val c = vpn ?: Robolectric.buildService(FendeNixVpnService::class.java, intent).create().also { vpn = it }
            c.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            // The app's own activities started this way are never launched here, whereas Android
            // would launch them.
            if (intent.component?.packageName == app.packageName) continue
            opened += intent
            val url = intent.dataString.orEmpty()
            when {
                intent.type == "application/vnd.android.package-archive" -> println("installer: ${intent.data?.path}")
                intent.action == Intent.ACTION_VIEW && url.startsWith("https://") -> { println("browser: $url"); browse(url) }
                else -> intent.action?.let { println("activity: $it $url".trim()) } // none: the consent screen, asked apart
            }
        }
    }

    /** The browser: loads the page and shows its text, as a browser would; a pay page only asks to pay. */
    private fun browse(url: String) = Thread {
        runCatching {
            val page = (URL(url).openConnection() as HttpsURLConnection).run { (if (responseCode < 400) inputStream else errorStream).use { it.readBytes() }.decodeToString() }
            println("page: ${page.replace(Regex("<script.*?</script>|<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()}")
        }
    }.start()
}
