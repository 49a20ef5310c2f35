// Stand-in for the Android host around the app under Robolectric: it runs the services the app
// starts and stops (through Robolectric's service controller), turns the main looper in step with
// the clock, answers the VPN consent screen as the person says, and plays the browser for the pages
// the app opens (a GET, as a browser would). The start and the tests drive the app through it.
package app.fendenix.stubs.host

import android.app.Activity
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

    /** Turns the main looper for [ms] of clock, a step at a time, while the app's threads work in real time. */
    fun run(ms: Long) {
        var left = ms
        while (true) {
            pump()
            if (left <= 0) return
            val step = minOf(20L, left)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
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

    private fun pump() {
        val shadowApp = shadowOf(app)
        vpn?.let { if (shadowOf(it.get()).isStoppedBySelf || shadowApp.nextStoppedService != null) { it.destroy(); vpn = null } }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            if (intent.component?.className != FendeNixVpnService::class.java.name) continue
            val c = vpn ?: Robolectric.buildService(FendeNixVpnService::class.java, intent).create().also { vpn = it }
            c.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            opened += intent
            val url = intent.dataString ?: continue
            if (intent.action == Intent.ACTION_VIEW && url.startsWith("https://")) browse(url)
        }
    }

    /** The browser: loads the page, so a pay page marks the account paid as it would. */
    private fun browse(url: String) = Thread {
        runCatching { (URL(url).openConnection() as HttpsURLConnection).run { inputStream.use { it.readBytes() }; disconnect() } }
    }.start()
}
