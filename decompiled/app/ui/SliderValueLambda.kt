package app.ui

import app.fendenix.vpn.data.Errors

/**
 * Suspend body shared by three lambdas, picked by [caseIndex].
 * Kinds 0 and 1 animate one of the two animatables of an [AnimatedValueState] to [value];
 * kind 2 runs a semantics action of the node with the float passed to [invoke].
 */
class SliderValueLambda(
    private val caseIndex: Int,
    private val receiver: Any,
    private val value: Float = 0f
) {
    /**
     * Cases 0 and 1 take the value fixed at construction and ignore argument; case 2 uses argument
     * alone and must get a Number.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun invoke(argument: Any?): Any {
        when (caseIndex) {
            0, 1 -> {
                val self = receiver as AnimatedValueState
                // Case 0 drives secondAnimatable and case 1 firstAnimatable; if that one is null,
                // nothing animates and Unit is returned.
                val animatable = (if (caseIndex == 0) self.secondAnimatable else self.firstAnimatable)
                    ?: return kotlin.Unit
                val spec = if (self.useDefaultSpec) androidx.compose.material3.a_2.f else self.animationSpec
                animatable.animateTo(value, spec)
                return kotlin.Unit
            }
            else -> {
                val self = receiver as k2.c_2
                val target = (argument as Number).toFloat()
                val formatFn = self.a.d.d.g(l2.i_2.e) as (suspend (k1.a_2) -> k1.a_2)?
                    ?: throw Errors.exception("Required value was null.")
                self.a.d.b(l2.s_2.u) as l2.h_2?
                // High 32 bits hold 0f, low 32 bits hold the target.
                val packed = (0.0f.toRawBits().toLong() shl 32) or (target.toRawBits().toLong() and 0xFFFFFFFFL)
                val labelBits = formatFn(k1.a_2(packed))
                // Only the low 32 bits of the result are read back as the float, matching where
                // the target was packed.
                return kotlin.Float.fromBits((labelBits.a and 0xFFFFFFFFL).toInt())
            }
        }
    }
}
