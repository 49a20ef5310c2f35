package app.fendenix.vpn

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
    private val input = LinkedBlockingQueue<String>()
    private lateinit var activity: MainActivity

    @Test
    fun run() {
        Panel.start()
        thread(isDaemon = true) { generateSequence(::readLine).forEach { input.put(it.trim()) }; input.put("quit") }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val out = File(System.getProperty("screens", "target/screens")).apply { mkdirs() }
        var step = 0
        println("Commands: tap X Y | type TEXT | back | wait SECONDS | quit   (X, Y in pixels of the PNG)")
        while (true) {
            repeat(4) { frame() }
            val png = File(out, "step-%03d.png".format(step++))
            activity.renderPng(png)
            println("screen: ${png.path}")
            val line = next()
            val words = line.split(" ", limit = 2)
            when (words[0]) {
                "tap" -> words.getOrNull(1)?.split(" ")?.mapNotNull { it.toFloatOrNull() }
                    ?.takeIf { it.size == 2 }?.let { (x, y) -> activity.tap(x, y) } ?: println("tap X Y")
                "type" -> activity.type(words.getOrElse(1) { "" })
                "back" -> activity.onBackPressed()
                "wait" -> repeat((words.getOrNull(1)?.toDoubleOrNull() ?: 1.0).times(10).toInt()) { frame() }
                "quit" -> break
                "" -> {}
                else -> println("unknown command: $line")
            }
            if (activity.isFinishing) break
        }
    }

    /** 100 ms of the app's life, then a frame: the composition follows its state and animations step on. */
    private fun frame() {
        Host.run(100)
        activity.renderPng()
    }

    /** The next command, while the app keeps running; the consent screen is asked on the way. */
    private fun next(): String {
        while (true) {
            if (Host.consentAsked(activity) != null) {
                println("Allow FendeNix VPN to set up a VPN connection that monitors network traffic? [y/n]")
                Host.answerConsent(activity, input.take().startsWith("y"))
                return ""
            }
            input.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
            frame()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
