/*
 * Drives MainActivity as an interactive session on the command line. run() starts the panel and
 * the activity, then loops: it advances the app, saves a screenshot, reads one command and hands
 * it to the activity, the activity controller or Host. A daemon thread feeds terminal lines into
 * the input queue. next() polls that queue while frame() keeps advancing the app, so timers and
 * network work carry on while nobody types. The background flag is changed only by the home and
 * open commands, and it decides whether frames and screenshots are drawn.
 */
package app.fendenix.vpn

import android.app.Notification
import app.fendenix.stubs.host.Host
import app.fendenix.stubs.panel.Panel
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The start. Robolectric is Android here: this does the host's part and no more. It starts the panel
 * stand-in, launches MainActivity, runs what the app starts, keeps the main looper turning, writes
 * the screen to a PNG after each step and takes a person's input from the terminal.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Start {
    /**
     * The reader thread fills this queue and next() drains it, so the blocking terminal read never
     * holds up the main thread. Every line is trimmed, and "quit" is added when input ends, so
     * closing the input stops the session.
     */
    private val input = LinkedBlockingQueue<String>()
    /**
     * Set in run() before frame() or next() first reads it.
     */
    private lateinit var activity: MainActivity
    private var background = false

    /**
     * The loop ends only on quit, on end of input or when the activity finishes.
     */
    @Test
    fun run() {
        Panel.start()
        // generateSequence(::readLine) stops at the first null that readLine returns, which is end
        // of input.
        thread(isDaemon = true) { generateSequence(::readLine).forEach { input.put(it.trim()) }; input.put("quit") }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // The folder comes from the "screens" system property and defaults to target/screens;
        // mkdirs does nothing if the folder exists.
        val out = File(System.getProperty("screens", "target/screens")).apply { mkdirs() }
        var step = 0
        println("Commands: tap X Y | drag X1 Y1 X2 Y2 | type TEXT | back | wait SECONDS | home | open | notifications")
        println("          action TITLE | revoke | quit   (X, Y in pixels of the PNG)")
        while (true) {
            // Four frames give the app 400 ms to settle after the last command before the
            // screenshot.
            repeat(4) { frame() }
            if (background) println("screen: the phone's home screen (the app is in the background)") else {
                // step advances only when a PNG is written, so the files stay numbered without
                // gaps across background periods: step-000.png, step-001.png and so on.
                val png = File(out, "step-%03d.png".format(step++))
                activity.renderPng(png)
                println("screen: ${png.path}")
            }
            val line = next()
            // With limit = 2, everything after the first space stays one argument, so "type hello
            // world" types "hello world".
            val words = line.split(" ", limit = 2)
            // Words that are not numbers are dropped, so "tap 10 x 20" still taps at (10.0, 20.0).
            val xy = words.getOrNull(1)?.split(" ")?.mapNotNull { it.toFloatOrNull() }.orEmpty()
            // wait runs ten frames per second: "wait 2.5" gives 25 frames. A missing or unreadable
            // number waits 1 s. home and open do nothing if the app is already in that state.
            when (words[0]) {
                "tap" -> if (xy.size == 2) activity.tap(xy[0], xy[1]) else println("tap X Y")
                "drag" -> if (xy.size == 4) activity.drag(xy[0], xy[1], xy[2], xy[3]) else println("drag X1 Y1 X2 Y2")
                "type" -> activity.type(words.getOrElse(1) { "" })
                "back" -> activity.onBackPressed()
                "wait" -> repeat((words.getOrNull(1)?.toDoubleOrNull() ?: 1.0).times(10).toInt()) { frame() }
                "home" -> if (!background) { controller.pause().stop(); background = true }
                "open" -> if (background) { controller.restart().resume(); background = false }
                "notifications" -> Host.notifications().ifEmpty { println("no notifications"); null }?.forEach { n ->
                    val actions = n.actions.orEmpty().joinToString("") { " [${it.title}]" }
                    // A missing title or text prints as "null", and each action title is appended
                    // in brackets.
                    println("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}$actions")
                }
                "action" -> if (!Host.action(words.getOrElse(1) { "" })) println("no notification or action titled ${words.getOrNull(1)}")
                "revoke" -> Host.revoke() ?: println("no VPN is running")
                "quit" -> break
                "" -> {}
                else -> println("unknown command: $line")
            }
            // Checked after every command, so a command that finishes the activity also ends the
            // session.
            if (activity.isFinishing) break
        }
    }

    /** 100 ms of the app's life, then a frame: the composition follows its state and animations step on. */
    private fun frame() {
        Host.run(100)
        // In the background no frame is drawn, but Host.run still advances the app.
        if (!background) activity.renderPng()
    }

    /** The next command, while the app keeps running; the consent screen is asked on the way. */
    private fun next(): String {
        while (true) {
            // This is checked before every poll, so a consent request raised during a frame is
            // answered before the next command is read.
            if (Host.consentAsked(activity) != null) {
                println("Allow FendeNix VPN to set up a VPN connection that monitors network traffic? [y/n]")
                // Blocks until the next line arrives. Only a line starting with a lowercase "y"
                // allows, so "Yes" and "quit" both refuse, and the line is used up here.
                Host.answerConsent(activity, input.take().startsWith("y"))
                // The empty command falls into the "" branch, so the loop simply takes a new
                // screenshot.
                return ""
            }
            // A 10 ms poll followed by a 100 ms frame means that idle waiting still moves the app
            // forward.
            input.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
            frame()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // runClasses runs run() as a test, so an exception inside it is printed as a failure
            // trace and the process exits with 1.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
