/*
 * Puts many unrelated one-argument callbacks into one Function1, and the kind fixed at
 * construction picks the branch that invoke runs. Each branch first casts its argument to the type
 * it expects, so an argument of the wrong type throws ClassCastException. Branches either act on
 * the argument and return Unit, or compute and return a value.
 */
package app.ui

import android.content.Context

/** Function1 whose behaviour is picked by [kind]. */
class ConfigLambda(private val kind: Int) : Function1<Any?, Any?> {

    // Always kind 14; the arguments are not used.
    @Suppress("UNUSED_PARAMETER")
    constructor(kind: Int, source: w.n_2) : this(14)

    // Always kind 8; the argument is not used.
    @Suppress("UNUSED_PARAMETER")
    constructor(source: a3.e_2) : this(8)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p0: Any?): Any? = when (kind) {
        // Kinds 0, 11 and 14 only check the argument's type and return Unit.
        0 -> {
            p0 as l2.j_2
            kotlin.Unit
        }
        1 -> {
            val config = p0 as n.h0_2
            // The int arguments rise from 300 to 6000, ending at the 6000 set on a. Each float is
            // passed twice in a row, for example 90f with 300 and then 1500, and only the first
            // call's result has b set.
            config.a = 6000
            config.a(90.0f, 300).b = r0.j_2.a
            config.a(90.0f, 1500)
            config.a(180.0f, 1800)
            config.a(180.0f, 3000)
            config.a(270.0f, 3300)
            config.a(270.0f, 4500)
            config.a(360.0f, 4800)
            config.a(360.0f, 6000)
            kotlin.Unit
        }
        2 -> {
            l2.u_2.b(p0 as l2.j_2, 3)
            kotlin.Unit
        }
        3 -> {
            val srcLinks = p0 as l2.j_2
            l2.s_2.l.a(srcLinks, true); kotlin.Unit
        }
        // These kinds never return normally: a null argument throws NullPointerException, and any
        // other argument throws ClassCastException.
        4, 5 -> {
            if ((p0 as d2.f2?) == null) {
                throw NullPointerException(
                    "null cannot be cast to non-null type androidx.compose.material3.internal.ParentSemanticsNode"
                )
            }
            throw ClassCastException()
        }
        6 -> {
            val scope = p0 as s0.n1_2
            val ctx = s0.b_2.o(scope, e2.u0_2.b) as Context
            // Devices that report the Android TV leanback feature get r.g_2.b, and all others get
            // r.d_2.c.
            if (ctx.packageManager.hasSystemFeature("android.software.leanback"))
                r.g_2.b
            else
                r.d_2.c
        }
        7 -> {
            val n = p0 as x1.s_2
            n.i != 2
        }
        8 -> {
            val item = p0 as s2.q_2
            "'" + item.a() + "' " + item.b()
        }
        9 -> {
            val builder = p0 as q6.a_2
            // Registers the five JSON element names in order, each paired with its own
            // DescriptorLambda, kinds 17 to 21.
            q6.a_2.a(builder, "JsonPrimitive", t6.o_2(DescriptorLambda(17)))
            q6.a_2.a(builder, "JsonNull", t6.o_2(DescriptorLambda(18)))
            q6.a_2.a(builder, "JsonLiteral", t6.o_2(DescriptorLambda(19)))
            q6.a_2.a(builder, "JsonObject", t6.o_2(DescriptorLambda(20)))
            q6.a_2.a(builder, "JsonArray", t6.o_2(DescriptorLambda(21)))
            kotlin.Unit
        }
        10 -> {
            val (key, value) = p0 as Map.Entry<String, kotlinx.serialization.json.b_2>
            val builder = StringBuilder()
            u6.o_2.a(builder, key)
            // Yields the key as written by u6.o_2.a, then a colon, then the value's string form.
            builder.append(':').append(value).toString()
        }
        11 -> {
            p0 as b2.b1_2
            kotlin.Unit
        }
        12 -> {
            val n = p0 as Int
            null
        }
        13 -> {
            val deltas = p0 as List<Int>
            // Needs at least two entries: a shorter list throws IndexOutOfBoundsException, and any
            // entries after the second are ignored.
            w.s_2(deltas[0], deltas[1])
        }
        14 -> {
            p0 as x.i0_2
            kotlin.Unit
        }
        15 -> {
            p0 as Context
            // Kind 15 ignores the context and returns a fixed 1.0f, while kind 16 returns the
            // device's real display density.
            1.0f
        }
        16 -> {
            val ctx = p0 as Context
            ctx.resources.displayMetrics.density
        }
        else -> {
            // Any kind outside 0 to 16 lands here.
            val dest = p0 as l2.j_2
            dest.d(l2.s_2.e, kotlin.Unit)
            kotlin.Unit
        }
    }
}
