/*
 * Drives MainActivity through Compose's merged semantics tree, the way the tests read and tap it.
 * Every query rebuilds the node list from the activity's scene, so it sees the latest frame. frame
 * advances the host by 100 ms and renders. waitFor, tap, type and erase all end with frames, so
 * the next query sees their effect. tap waits for its own text first, so calls can be chained
 * without separate waits.
 */
package app.fendenix.vpn

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.fendenix.stubs.host.Host
import app.fendenix.stubs.panel.Panel
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric

/** The app as a person sees it: MainActivity started by the host, read and tapped by the text it shows. */
class Screen {
    /**
     * Panel.start() runs before the activity is built and set up; let drops its result and yields
     * the activity.
     */
    val activity: MainActivity = Panel.start().let { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /** 100 ms of the app's life, then a frame. */
    fun frame() {
        Host.run(100)
        activity.renderPng()
    }

    /**
     * The true argument asks for merged nodes, so a button's child text shows on the button node
     * itself. The scene must already exist, or the !! throws.
     */
    private fun nodes(): List<SemanticsNode> = activity.scene!!.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }

    /**
     * Joins plain text, edited text and content description with spaces, in that order. A node
     * with text Connect and description Shield reads "Connect Shield".
     */
    private fun SemanticsNode.text() = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    fun shows(text: String) = texts().any { text in it }

    /** Waits up to [ms] until the screen shows [text]. */
    fun waitFor(text: String, ms: Long = 15_000): Screen = apply {
        var left = ms
        // The check runs before any frame, so text already on screen costs nothing. The default
        // 15000 ms allows at most 150 frames.
        while (!shows(text) && left > 0) { frame(); left -= 100 }
        // On failure the message lists every text on screen.
        assertTrue("screen never showed \"$text\"; it shows ${texts()}", shows(text))
    }

    fun tap(text: String): Screen = apply {
        waitFor(text)
        frame()
        // Looked up again on each call, since scrolling and frames rebuild the nodes. last takes
        // the final match in tree order when the text appears more than once.
        fun node() = nodes().last { text in it.text() }
        // A node cut off by the viewport has visible bounds shorter than its laid-out size.
        if (node().boundsInRoot.height < node().size.height) {
            // Below the fold: scroll the screen, as a person would, until it shows.
            val by = node().positionInRoot.y - activity.resources.displayMetrics.heightPixels / 2
            // The first node that can scroll takes the scroll; eight frames let it settle before
            // the bounds are read again.
            nodes().first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, by)
            repeat(8) { frame() }
        }
        val box = node().boundsInRoot
        // Taps the centre of the visible bounds, in root pixels.
        activity.tap(box.center.x, box.center.y)
        repeat(3) { frame() }
    }

    fun type(text: String): Screen = apply { activity.type(text); repeat(2) { frame() } }

    /** Clears up to [n] characters each side of the cursor in the focused text field (delete and backspace). */
    @OptIn(InternalComposeUiApi::class)
    fun erase(n: Int): Screen = apply {
        fun press(key: Key, code: Int) = activity.scene!!.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown,
            nativeEvent = java.awt.event.KeyEvent(java.awt.Canvas(), java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, code, '\uffff')))
        // Each round removes one character after the cursor and one before it. erase(20) therefore
        // clears a field of up to 20 characters wherever the cursor sits.
        repeat(n) { press(Key.Delete, java.awt.event.KeyEvent.VK_DELETE); press(Key.Backspace, java.awt.event.KeyEvent.VK_BACK_SPACE) }
        repeat(2) { frame() }
    }
}
