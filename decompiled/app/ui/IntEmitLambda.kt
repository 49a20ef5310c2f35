package app.ui

import androidx.compose.animation.core.Animatable

/** Animates [animatable] to [targetValue] with the spec held by [config]. */
class IntEmitLambda(private val animatable: Animatable<Int, *>, private val targetValue: Int, private val config: AnimationConfig) {
    suspend fun invoke() {
        // animateTo suspends until this animation ends or is cancelled.
        animatable.animateTo(targetValue, config.spec)
    }
}
