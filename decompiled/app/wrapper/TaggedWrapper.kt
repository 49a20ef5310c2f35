/*
 * A single class holds one tagged `value` whose runtime type is chosen by the integer `kind`, and
 * it implements several small interfaces by casting `value` to whatever each method needs.
 * Constructors fix `kind` and build the matching value, such as collections, a region, arrays of
 * curve segments built from keyframe rows, a growable long list, or a keyboard helper chosen by
 * SDK level. Most methods are valid only for the kind they cast to, and any other kind throws
 * ClassCastException at the cast. Packed longs carry two 32-bit halves, with x or width in the
 * high half and y or height in the low half.
 */
package app.wrapper

import android.content.Context
import android.graphics.Region
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.autofill.AutofillManager
import android.view.inputmethod.InputMethodManager
import androidx.profileinstaller.ProfileInstallReceiver
import kotlin.coroutines.coroutineContext
import kotlin.math.max

class TaggedWrapper(val kind: Int, var value: Any?) : c4.e_2, i6.e_2, n.o1_2, e3.a0_2 {
    constructor(kind: Int, flag: Boolean) : this(kind, null)
    /**
     * Picks the value from `kind`, and any kind not listed gets an empty LinkedHashSet.
     */
    constructor(kind: Int) : this(kind, null) {
        value = when (kind) {
            5 -> d2.b2_2(d2.g_2.b)
            13 -> s0.b_2.n(false)
            // The `true` flag makes this map iterate in access order, from least to most recently
            // read entry, rather than in insertion order.
            14 -> LinkedHashMap<Any, Any>(0, 0.75f, true)
            16 -> Region()
            29 -> q3.e_2(this)
            else -> LinkedHashSet<Any>()
        }
    }
    constructor(density: a3.c_2) : this(17, m.e0_2(m.i0_2.a, density))
    constructor(
        steps: IntArray,
        offsets: FloatArray,
        rows: Array<FloatArray>
    ) : this(18, null) {
        // There is one segment array per interval between neighbouring offsets, so three offsets
        // give two intervals, k = 0 and k = 1.
        val arcs = arrayOfNulls<Array<n.q_2?>>(offsets.size - 1)
        var mode = 1
        var width = 1
        for (k in 0..offsets.size - 2) {
            // Step 3 toggles the mode between 1 and 2; unknown steps keep the previous width
            when (steps[k]) {
                0 -> width = 3
                // Steps 1 and 2 also reset `mode`, so a later step 3 toggles starting from this
                // width.
                1 -> { width = 1; mode = width }
                2 -> { width = 2; mode = width }
                3 -> { mode = if (mode == 1) 2 else 1; width = mode }
                4 -> width = 4
                5 -> width = 5
            }
            val p0 = rows[k]
            val p1 = rows[k + 1]
            val x0 = offsets[k]
            val x1 = offsets[k + 1]
            // Each segment takes one value pair from row k and the same pair from row k + 1, so a
            // row of 4 values gives 2 segments, using indices 0–1 and 2–3.
            val parts = arrayOfNulls<n.q_2>(p0.size / 2 + p0.size % 2)
            for (j in parts.indices) {
                val i = 2 * j
                parts[j] = n.q_2(width, x0, x1, p0[i], p0[i + 1], p1[i], p1[i + 1])
            }
            arcs[k] = parts
        }
        value = arcs
    }
    /**
     * On API 30 and later the value is a p3.k_2 with its `f` set to the view, while earlier levels
     * nest a kind-26 wrapper, whose keyboard and focus methods read `value` as that View.
     */
    constructor(view: View) : this(27, null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = p3.k_2(26, view)
            controller.f = view
            value = controller
        } else {
            value = TaggedWrapper(26, view)
        }
    }
    constructor(ls: LongArray?) : this(3, null) {
        val result: k.z_2
        if (ls != null) {
            // The input is copied first, so later writes to the caller's array do not reach the
            // list.
            val copy = ls.copyOf()
            result = k.z_2(copy.size)
            val size = result.b
            if (size < 0) {
                l.a_2.d("")
            }
            if (copy.isNotEmpty()) {
                // Field `a` is used as the backing array and `b` as the element count, so
                // `newSize` is the count needed after the insert.
                val newSize = copy.size + size
                var es = result.a
                if (es.size < newSize) {
                    // Capacity grows to the larger of what is needed and 1.5 times the old size,
                    // so an old capacity of 8 that needs 9 grows to 12, and one of 4 that needs 10
                    // grows to 10.
                    es = es.copyOf(max(newSize, es.size * 3 / 2))
                    result.a = es
                }
                val elements = result.a
                val end = result.b
                if (size != end) {
                    elements.copyInto(elements, copy.size + size, size, end)
                }
                copy.copyInto(elements, size, 0, copy.size)
                result.b += copy.size
            }
        } else {
            // A null array gives a k.z_2 built with 16 and no elements copied in.
            result = k.z_2(16)
        }
        value = result
    }
    constructor(fn: suspend i6.f_2.() -> Unit) : this(11, fn)
    constructor(f: Float, f1: Float, p: n.p_2?) : this(22, null) {
        val position = n.m1_2.a
        // With a path, each index gets its own segment (kind 19), and without one, a single shared
        // segment (kind 20) is used.
        val inner = if (p != null) TaggedWrapper(p, f, f1) else TaggedWrapper(f, f1)
        value = c5.v_2(inner)
    }
    constructor(path: n.p_2, f: Float, f1: Float) : this(19, null) {
        val curves = arrayOfNulls<n.z_2>(path.b())
        var i = 0
        while (i < curves.size) {
            curves[i] = n.z_2(f, f1, path.a(i))
            i++
        }
        value = curves
    }
    /**
     * Kind 20 builds one segment with a fixed 0.01f, and getChild returns it for every index.
     */
    constructor(f: Float, f1: Float) : this(20, n.z_2(f, f1, 0.01f))

    override suspend fun c(flow: i6.f_2) {
        // The collector is wrapped together with the current coroutine context before the stored
        // block runs with it as receiver.
        val channel = j6.q_2(flow, coroutineContext)
        try {
            (value as suspend i6.f_2.() -> Unit).invoke(channel)
        } finally {
            // This runs in `finally`, so the wrapper is released even when the block throws or is
            // cancelled.
            channel.releaseIntercepted()
        }
    }

    fun translate(x: Float, y: Float) {
        (value as a1.o_2).d().k(x, y)
    }

    override fun a(): Boolean {
        (value as c5.v_2).javaClass
        return false
    }

    override fun b(start: n.p_2, end: n.p_2, limit: n.p_2): Long {
        // The timing and value methods below all forward to the c5.v_2 built by the three-argument
        // float constructor (kind 22).
        return (value as c5.v_2).b(start, end, limit)
    }

    override fun e(start: n.p_2, end: n.p_2, limit: n.p_2): n.p_2 {
        return (value as c5.v_2).e(start, end, limit)
    }

    override fun f(time: Long, start: n.p_2, end: n.p_2, limit: n.p_2): n.p_2 {
        return (value as c5.v_2).f(time, start, end, limit)
    }

    override fun g() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun h(time: Long, start: n.p_2, end: n.p_2, limit: n.p_2): n.p_2 {
        return (value as c5.v_2).h(time, start, end, limit)
    }

    override fun i(code: Int, payload: Any?) {
        val resultName = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Codes 6, 7 and 8 log at error level with `payload` as the throwable, and codes not
        // listed, such as 9, log an empty message at debug level.
        if (6 == code || 7 == code || 8 == code) {
            Log.e("ProfileInstaller", resultName, payload as Throwable?)
        } else {
            Log.d("ProfileInstaller", resultName)
        }
        (value as ProfileInstallReceiver).setResultCode(code)
    }

    // Packed longs hold the x value in the high 32 bits and the y value in the low 32 bits
    override fun k(offset: a3.k_2, anchorSize: Long, direction: a3.m_2, containerSize: Long): Long {
        // `size` is read fresh from the stored function on each call, and its high half shifts x
        // and its low half shifts y.
        val size = (value as () -> a3.j_2).invoke().a
        val offsetX = offset.a
        val anchorWidth = (anchorSize shr 32).toInt()
        val containerWidth = (containerSize shr 32).toInt()
        val x: Int = v1.c_2.J(offsetX + (size shr 32).toInt(), containerWidth, anchorWidth, direction == a3.m_2.Ltr)
        val offsetY = offset.b
        val anchorHeight = (anchorSize and 4294967295L).toInt()
        val containerHeight = (containerSize and 4294967295L).toInt()
        // The vertical position always passes `true`, while the horizontal one passes `true` only
        // for left-to-right layouts.
        val y: Int = v1.c_2.J(offsetY + (size and 4294967295L).toInt(), containerHeight, anchorHeight, true)
        // y is masked before the OR so that a negative y does not sign-extend over x; x = 3 and y
        // = -1 give 0x00000003FFFFFFFF.
        return (x.toLong() shl 32) or (y.toLong() and 4294967295L)
    }

    fun addNode(node: d2.l0_2) {
        // A node must be attached before it is added; otherwise a2.a_2.b is called with this
        // message first.
        if (!node.I()) {
            a2.a_2.b("DepthSortedSet.add called on an unattached node")
        }
        (value as d2.b2_2).add(node)
    }

    fun onEvent(code: Int, node: q3.d_2?, event: String?, extras: Bundle?) {}

    fun findPlaceholder(id: Int): q3.d_2? {
        return null
    }

    fun findFallback(id: Int): q3.d_2? {
        return null
    }

    fun getChild(index: Int): n.y_2 {
        return when (kind) {
            // Kind 19 indexes its segment array, while kind 20 ignores `index` and returns its
            // only segment.
            19 -> (value as Array<n.z_2>)[index]
            20 -> value as n.z_2
            else -> value as n.y_2
        }
    }

    fun hideKeyboard() {
        val view = value as View?
        if (view != null) {
            // The keyboard is hidden for the view's window token, and a null value makes this a
            // no-op.
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun setSize(left: Float, top: Float, right: Float, bottom: Float) {
        val widget = value as a1.o_2
        val path = widget.d()
        val w = widget.i()
        // The insets shrink the current size, so a width of 100 with left 10 and right 20 becomes
        // 70.
        val width = Float.fromBits((w shr 32).toInt()) - (right + left)
        val h = widget.i()
        val height = Float.fromBits((h and 4294967295L).toInt()) - (bottom + top)
        val widthBits = width.toRawBits()
        val t = widthBits.toLong() shl 32
        val heightBits = height.toRawBits()
        val newSize = t or (heightBits.toLong() and 4294967295L)
        val result = Float.fromBits((newSize shr 32).toInt())
        var res = result >= 0.0f
        val result1 = Float.fromBits((newSize and 4294967295L).toInt())
        res = res && result1 >= 0.0f
        // A negative width or height calls l1.x_2.a before the size is stored.
        if (!res) {
            l1.x_2.a("Width and height must be greater than or equal to zero")
        }
        widget.t(newSize)
        // After resizing, the path is shifted by (left, top), so content starts inside the inset.
        path.k(left, top)
    }

    fun getSize(): Long {
        when (kind) {
            24 -> {
                val node = value as p0.c0_2
                var sz = node.w.getSize()
                // When the node reports 16L, a layout lookup is tried next, and if that also gives
                // 16L or is missing, the `a_3` of a second lookup is returned.
                if (sz == 16L) {
                    val layout = d2.g_2.i(node, p0.h1_2.a) as p0.g1_2?
                    if (layout != null) {
                        sz = layout.a
                        if (sz != 16L) return sz
                    }
                    return (d2.g_2.i(node, p0.x_2.a) as l1.r_2).a_3
                }
                return sz
            }
            else -> return (value as p0.i1_2).c
        }
    }

    override fun toString(): String {
        return when (kind) {
            5 -> (value as d2.b2_2).toString()
            else -> super.toString()
        }
    }

    fun notifyVisibilityChanged(view: View, virtualId: Int, visible: Boolean) {
        // Below API 27 the visibility change is not reported at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            (value as AutofillManager).notifyViewVisibilityChanged(view, virtualId, visible)
        }
    }

    fun onCommand(command: Int, node: Int, text: Bundle?): Boolean {
        return false
    }

    fun removeNode(node: d2.l0_2): Boolean {
        if (!node.I()) {
            a2.a_2.b("DepthSortedSet.remove called on an unattached node")
        }
        return (value as d2.b2_2).remove(node)
    }

    fun rotateAround(pivot: Long, degrees: Float) {
        val path = (value as a1.o_2).d()
        // Moving to the pivot, rotating and moving back makes the rotation turn about the pivot
        // rather than the origin, so the order of these three calls matters.
        path.k(Float.fromBits((pivot shr 32).toInt()), Float.fromBits((pivot and 4294967295L).toInt()))
        path.g(degrees)
        path.k(-Float.fromBits((pivot shr 32).toInt()), -Float.fromBits((pivot and 4294967295L).toInt()))
    }

    fun scaleAround(scaleX: Float, scaleY: Float, pivot: Long) {
        val path = (value as a1.o_2).d()
        // Same pivot pattern as rotateAround: scaling happens about the pivot, so that point stays
        // fixed.
        path.k(Float.fromBits((pivot shr 32).toInt()), Float.fromBits((pivot and 4294967295L).toInt()))
        path.e(scaleX, scaleY)
        path.k(-Float.fromBits((pivot shr 32).toInt()), -Float.fromBits((pivot and 4294967295L).toInt()))
    }

    fun focusInput() {
        val view = value as View?
        if (view == null) return
        var focused: View?
        if (view.isInEditMode || view.onCheckIsTextEditor()) {
            view.requestFocus()
            focused = view
        } else {
            focused = view.rootView.findFocus()
        }
        if (focused == null) {
            // With nothing focused, the root's content view is the fallback target.
            focused = view.rootView.findViewById(android.R.id.content)
        }
        // The runnable is posted only while the target holds window focus, and it then runs later
        // on the view's UI thread.
        if (focused != null && focused.hasWindowFocus()) {
            focused.post(androidx.lifecycle.z_2(9, focused))
        }
    }
}
