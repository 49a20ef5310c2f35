package app.ui

import androidx.compose.animation.core.Animatable

/** Animates [cb] to [intVal] with the spec held by [config]. */
class IntEmitLambda(private val cb: Animatable<Int, *>, private val intVal: Int, private val config: AnimationConfig) {
    suspend fun invoke() {
        val value = intVal.run { intVal }
        // animateTo suspends until this animation ends or is cancelled.
        cb.animateTo(value, config.spec)
    }
}
