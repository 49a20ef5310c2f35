// Stand-in for AndroidX's ComponentActivity (not served here). setContent (androidx.activity.compose)
// hosts the composition in an ImageComposeScene; the host reads frames as PNG and sends taps, drags
// and typed text, in pixels of the activity's display.
package androidx.activity

import android.app.Activity
import android.os.SystemClock
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import java.io.File

/**
 * Unlike AndroidX's ComponentActivity, this one has no lifecycle owner, view-model store, back
 * dispatcher or result registry, and renderPng, tap, drag and type exist only here.
 */
open class ComponentActivity : Activity() {
    internal var scene: ImageComposeScene? = null

    /** Draws a frame at the main looper's clock and gives it as PNG bytes. */
    fun renderPng(): ByteArray = scene!!.render(SystemClock.uptimeMillis() * 1_000_000).encodeToData()!!.bytes

    fun renderPng(file: File) = file.writeBytes(renderPng())

    fun tap(x: Float, y: Float) {
        val s = scene!!
        s.sendPointerEvent(PointerEventType.Press, Offset(x, y))
        s.sendPointerEvent(PointerEventType.Release, Offset(x, y))
    }

    /** A finger drag from (x1, y1) to (x2, y2): down, moves along the way, up, so screens scroll. */
    fun drag(x1: Float, y1: Float, x2: Float, y2: Float) {
        val s = scene!!
        val t = SystemClock.uptimeMillis()
        s.sendPointerEvent(PointerEventType.Press, Offset(x1, y1), timeMillis = t, type = PointerType.Touch)
        for (i in 1..10) s.sendPointerEvent(PointerEventType.Move, Offset(x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10),
            timeMillis = t + 16L * i, type = PointerType.Touch)
        s.sendPointerEvent(PointerEventType.Release, Offset(x2, y2), timeMillis = t + 176, type = PointerType.Touch)
    }

    /** Types text into the focused text field, one key-typed event per character. */
    @OptIn(InternalComposeUiApi::class)
    fun type(text: String) {
        val source = java.awt.Canvas()
        for (c in text) {
            val e = java.awt.event.KeyEvent(source, java.awt.event.KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                java.awt.event.KeyEvent.VK_UNDEFINED, c)
            scene!!.sendKeyEvent(KeyEvent(Key.Unknown, KeyEventType.Unknown, c.code, nativeEvent = e))
        }
    }

    override fun onDestroy() {
        scene?.close()
        scene = null
        super.onDestroy()
    }
}
