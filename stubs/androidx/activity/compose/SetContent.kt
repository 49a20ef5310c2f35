// Stand-in for AndroidX's ComponentActivity.setContent: composes content in an ImageComposeScene the
// size and density of the activity's display, on the main looper, with LocalContext and
// LocalConfiguration provided.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers

/**
 * Unlike AndroidX, this takes no parent composition and sets no content view; the composition
 * renders only into the scene.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val m = resources.displayMetrics
    scene?.close()
    scene = ImageComposeScene(m.widthPixels, m.heightPixels, Density(m.density, resources.configuration.fontScale), Dispatchers.Main) {
        CompositionLocalProvider(LocalContext provides this, LocalConfiguration provides resources.configuration, content = content)
    }
}
