// Stand-in for the phone the app runs on: the host's Application (robolectric.properties names it)
// sets up the device as every phone has it, with an ANDROID_ID, one fixed value for the whole run.
package app.fendenix.stubs.host

import android.app.Application
import android.provider.Settings
import java.security.SecureRandom

/**
 * Unlike a real phone's ANDROID_ID, this is new each JVM.
 */
class Phone : Application() {
    override fun onCreate() {
        super.onCreate()
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
    }

    companion object {
        private val ANDROID_ID = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }
}
