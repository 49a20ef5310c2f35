package app.fendenix.vpn.ui

import android.graphics.Typeface
import android.text.Spannable
import app.fendenix.vpn.data.AppStore
import r.d0_2
import r.f1_2
import s0.p2_2
import s2.c0_2
import t6.p_2

class DispatchingLambda2(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Every kind other than 0, 1 and 2 takes the span branch; mismatched arguments throw
     * ClassCastException at the casts.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (kind) {
        0 -> emptyStateItem(
            first as HopTheme,
            second as p2_2<String>,
            p1 as w.c_2,
            p2 as s0.o_2,
            p3 as Int,
        )
        1 -> MainContent(
            first as AppStore,
            second as p2_2<String>,
            p1 as u.o0_2,
            p2 as s0.o_2,
            p3 as Int,
        )
        2 -> {
            val node = first as f1_2
            val boxState = second as u4.e_2
            val pointerInput = p1 as x1.s_2
            val spawnPointerInput = p2 as x1.s_2
            val dragAmount = p3 as k1.a_2
            node.A = 0L
            // Nothing below runs unless node.u accepts the pointer input; node.A is reset either
            // way.
            if (node.u.invoke(pointerInput) as Boolean) {
                // Once node.z is set, later calls skip this block while it stays true.
                if (!node.z) {
                    if (node.x == null) {
                        node.x = h6.j_2.a(Int.MAX_VALUE, 6, null)
                    }
                    node.z = true
                    f6.a0_2.t(node.v0(), null, d0_2(node, null), 3)
                }
                p_2.d(boxState, pointerInput, 0L)
                val d = k1.a_2.d(spawnPointerInput.c, dragAmount.a)
                node.x?.m(r.p_2(d))
            }
            Unit
        }
        else -> {
            val text = first as Spannable
            val annotated = second as w2.c_2
            val parsedSpanStyle = p1 as o2.e0_2
            val startIndex = p2 as Int
            val endIndex = p3 as Int
            val textStyle = parsedSpanStyle.f
            val fontFamily = parsedSpanStyle.c ?: s2.s_2.h
            val fontWeight = parsedSpanStyle.d?.a ?: 0
            val fontStyle = parsedSpanStyle.e?.a ?: 65535
            val resolved = (annotated.d.e as s2.k_2).b(textStyle, fontFamily, fontWeight, fontStyle)
            // Results that are not c0_2 are wrapped, and the wrapper is stored in annotated.d.j
            // for the next call.
            val typeface = if (resolved !is c0_2) {
                val wrapper = a1.o_2(resolved, annotated.d.j)
                annotated.d.j = wrapper
                wrapper.b as Typeface
            } else {
                resolved.d as Typeface
            }
            // With EXCLUSIVE_EXCLUSIVE, text inserted at either end stays outside the span.
            text.setSpan(r2.b_2(1, typeface), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            Unit
        }
    }
}
