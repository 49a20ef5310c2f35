/*
 * Renders TopBar and HomeScreen on a bare ComponentActivity on a 360 by 760 dp night screen. It
 * does so once with the system theme and once forced light, then checks the theme chosen and two
 * pixels of the saved image. Without MainActivity's root screen, the Column here paints the
 * background.
 */
package app.fendenix.vpn.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import app.fendenix.vpn.data.AppStore
import app.fendenix.vpn.data.AppTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-night-xhdpi")
class HomeScreenTest {
    @Test
    fun homeRendersInBothThemesWithTheArt() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val store = AppStore(RuntimeEnvironment.getApplication())
        // System follows the night qualifier. RootScreen draws the background the shell sits on.
        for ((mode, expected) in listOf(AppTheme.System to DarkTheme, AppTheme.Light to LightTheme)) {
            // Captures the theme the content actually received, compared after rendering.
            var seen: HopTheme? = null
            activity.setContent { FendeNixTheme(mode) { seen = LocalTheme.current; Column(Modifier.fillMaxSize().background(LocalTheme.current.bg)) { TopBar(store); HomeScreen(store) } } }
            // Three rounds of 300 ms of main-looper time, a short real sleep and a render let the
            // composition settle before the image is saved.
            repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); Thread.sleep(100); activity.renderPng() }
            // Renders into target/home-<mode>.png, keeping the file, then reads it back.
            val png = ImageIO.read(File("target/home-$mode.png").also { activity.renderPng(it) })
            assertEquals(expected, seen)
            // The fox head (TopBar) and the fox symbol (status card) placeholders are drawn.
            assertEquals(0xFF7547, png.getRGB(68, 40) and 0xFFFFFF)
            // Only the low 24 RGB bits are compared, with alpha masked off.
            assertEquals(0xFFB176, png.getRGB(360, 290) and 0xFFFFFF)
        }
    }
}
