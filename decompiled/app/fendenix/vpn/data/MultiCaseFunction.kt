/*
 * Runs one of several unrelated one-argument operations, picked by the caseIndex fixed at
 * construction, so one Function1 class can stand in for many lambdas. invoke casts its argument to
 * the type that case expects, so an argument of the wrong type throws ClassCastException. Cases 7,
 * 8 and 21 and the fallback only check the type and return Unit, and any index above 28 reaches
 * the fallback.
 */
package app.fendenix.vpn.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView

import app.fendenix.vpn.ui.allKey
import app.fendenix.vpn.ui.destroyView
import app.fendenix.vpn.ui.favoriteKey
import app.fendenix.vpn.ui.halfToastOffsetX
import app.fendenix.vpn.ui.halfToastOffsetY
import app.fendenix.vpn.ui.lockedKey

import b0.a2_2
import b0.x0_2

import c1.m_2
import c1.p_2

import m0.m0_2

import o2.j0_2

import r.r0_2

import t2.e_2
import t2.u_2

class MultiCaseFunction(val caseIndex: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (caseIndex) {
        0 -> Diag.unwrapCause(p1 as Throwable)
        1 -> destroyView(p1 as WebView)
        2 -> halfToastOffsetX(p1 as Int)
        3 -> halfToastOffsetY(p1 as Int)
        4 -> favoriteKey(p1 as Server)
        5 -> allKey(p1 as Server)
        6 -> lockedKey(p1 as Server)
        7 -> { p1 as j0_2?; Unit }
        8 -> { p1 as u_2?; Unit }
        9 -> {
            val selection = p1 as m0_2
            val text = selection.g.e
            val end = (selection.f and 0xffffffffL).toInt()
            // Start of the code point (or emoji) before the cursor, -1 when there is none
            val previous = if (end > 0) {
                // When no lookup object is available or it returns a negative index, the code
                // steps back one code point with the platform instead.
                val found = x0_2.p()?.b(text, end - 1) ?: -1
                if (found < 0) Character.offsetByCodePoints(text, end, -1) else found
            } else {
                -1
            }
            // Example: position 5 with the previous code point starting at 3 gives e_2(2, 0), with
            // the backward length in the first argument.
            if (previous == -1) null else e_2((selection.f and 0xffffffffL).toInt() - previous, 0)
        }
        10 -> {
            val selection = p1 as m0_2
            val text = selection.g.e
            val next = x0_2.l((selection.f and 0xffffffffL).toInt(), text)
            // next is an absolute index, so position 4 with next 6 gives e_2(0, 2), with the
            // forward length in the second argument.
            if (next == -1) null else e_2(0, next - (selection.f and 0xffffffffL).toInt())
        }
        // Cases 11 to 14 follow the same pattern with the offsets from e, d, c and b: a null
        // offset yields null, odd cases count backward and even cases count forward.
        11 -> {
            val selection = p1 as m0_2
            selection.e()?.let { e_2((selection.f and 0xffffffffL).toInt() - it.toInt(), 0) }
        }
        12 -> {
            val selection = p1 as m0_2
            selection.d()?.let { e_2(0, it.toInt() - (selection.f and 0xffffffffL).toInt()) }
        }
        13 -> {
            val selection = p1 as m0_2
            selection.c()?.let { e_2((selection.f and 0xffffffffL).toInt() - it.toInt(), 0) }
        }
        14 -> {
            val selection = p1 as m0_2
            selection.b()?.let { e_2(0, it.toInt() - (selection.f and 0xffffffffL).toInt()) }
        }
        // Takes a two-element list of a Float and a Boolean, where true selects Vertical.
        15 -> { val (s, vert) = p1 as List<*>; a2_2(if (vert as Boolean) r0_2.Vertical else r0_2.Horizontal, s as Float) }
        16 -> b1.e_2(p1 as Map<*, *>)
        17 -> p1
        18 -> x5.d_2.d.a(2147418112) + 65536
        19 -> (p1 as Context).run {
            packageManager.queryIntentActivities(
                Intent().setAction(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0
            ).filter {
                // Keeps a handler from this app itself, or an exported handler that needs no
                // permission or whose permission is already granted.
                packageName == it.activityInfo.packageName ||
                    (it.activityInfo.exported && (it.activityInfo.permission == null ||
                        checkSelfPermission(it.activityInfo.permission!!) == PackageManager.PERMISSION_GRANTED))
            }
        }
        20 -> {
            // Each function in p_2.i is called in list order with p1 while the p_2.c lock is held.
            synchronized(p_2.c) {
                val observers = p_2.i
                val size = (observers as Collection<*>).size
                for (index in 0 until size) {
                    @Suppress("UNCHECKED_CAST")
                    ((observers as List<*>)[index] as (Any?) -> Any?).invoke(p1)
                }
            }
            Unit
        }
        21 -> { p1 as m_2?; Unit }
        22 -> (p1 as Char) == '-'
        23 -> (p1 as Char) == '-'
        // Accepts T in either case.
        24 -> { val ch = p1 as Char; ch == 'T' || ch == 't' }
        25 -> (p1 as Char) == ':'
        26 -> (p1 as Char) == ':'
        27 -> (p1 as Char).let { it in '0'..'9' }
        28 -> { val element = p1 as i5.f_2?; if (element is f6.u_2) element else null }
        else -> { p1 as List<*>?; Unit }
    }
}
