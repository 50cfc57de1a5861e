/*
 * Holds one piece of text whose animation is fixed to an absolute start instant. animate() waits
 * until that instant, then moves the animatable linearly to 1 over duration.
 * whenNextChunkAnimationStarts tells the caller when the following chunk should begin.
 */
package com.jetbrains.toolbox.markdown.renderer.animation.typing

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.markdown.utils.delayUntilThisPoint
import kotlin.time.Duration
import kotlin.time.Instant

data class AnimatedTextChunk(
    val start: Instant,
    val text: AnnotatedString,
    private val duration: Duration,
    val delay: Duration,
    val animatable: Animatable<Float, AnimationVector1D>,
) {
    private val whenThisChunkAnimationEnds: Instant = start + duration
    /**
     * The next chunk is timed from this chunk's start plus delay, not from its end. With duration
     * 100 ms and delay 30 ms, the next chunk starts at start+30 ms, so the two overlap.
     */
    val whenNextChunkAnimationStarts: Instant = start + delay

    suspend fun animate() {
        // The wait is worked out from start when animate() is called, so a later call gets a
        // shorter wait.
        val animationSpec = tween<Float>(
            durationMillis = duration.inWholeMilliseconds.toInt(),
            delayMillis = start.delayUntilThisPoint.inWholeMilliseconds.toInt(),
            easing = LinearEasing,
        )

        animatable.animateTo(1.0f, animationSpec)
    }
}
