/*
 * Holds two animation helpers: one eases each side of a padding toward a target, and the other
 * plays a Skottie animation. The padding sides animate separately and are read back through a
 * single State. The Skottie player keeps its play time in state that a per-frame loop updates and
 * the canvas reads when it draws.
 */
package org.jetbrains.crystal.animations

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import org.jetbrains.skia.skottie.Animation

/**
 * Padding that moves to [targetValue] side by side with [animationSpec].
 */
@Composable
fun animatePaddingAsState(targetValue: PaddingValues, animationSpec: AnimationSpec<Dp>): State<PaddingValues> {
    // Start and end are resolved for the current layout direction, so the result is rebuilt as
    // plain start, top, end and bottom values.
    val direction = LocalLayoutDirection.current
    val start by animateDpAsState(targetValue.calculateStartPadding(direction), animationSpec)
    val top by animateDpAsState(targetValue.calculateTopPadding(), animationSpec)
    val end by animateDpAsState(targetValue.calculateEndPadding(direction), animationSpec)
    val bottom by animateDpAsState(targetValue.calculateBottomPadding(), animationSpec)
    // The State is remembered once, but its getter reads the four animated values on each access,
    // so it always gives the latest frame.
    return remember { object : State<PaddingValues> {
        override val value: PaddingValues get() = PaddingValues(start, top, end, bottom)
    } }
}

/**
 * Plays a Lottie [animation] once (or over and over when [loop]), showing its [srcRect] scaled to
 * fit the element.
 */
@Composable
fun SkottieAnimation(animation: Animation, loop: Boolean, srcRect: Rect, modifier: Modifier = Modifier) {
    var time by remember(animation) { mutableFloatStateOf(0f) }
    LaunchedEffect(animation, loop) {
        // Time counts from the first frame after the effect starts, and it restarts when the
        // animation or the loop flag changes.
        val start = withFrameNanos { it }
        while (true) {
            val elapsed = withFrameNanos { (it - start) / 1_000_000_000f }
            // For example, with a 2 s animation, 5 s elapsed gives 1 s when looping, and 2 s
            // otherwise, which holds the last frame.
            time = if (loop) elapsed % animation.duration else elapsed.coerceAtMost(animation.duration)
            if (!loop && elapsed >= animation.duration) break
        }
    }
    Canvas(modifier) {
        animation.seekFrameTime(time, null)
        // The smaller ratio fits the whole source rectangle. The first translate centres it, and
        // the last one moves the rectangle's corner to the origin.
        val scale = minOf(size.width / srcRect.width, size.height / srcRect.height)
        drawIntoCanvas { canvas ->
            val native = canvas.nativeCanvas
            native.save()
            native.translate((size.width - srcRect.width * scale) / 2, (size.height - srcRect.height * scale) / 2)
            native.scale(scale, scale)
            native.translate(-srcRect.left, -srcRect.top)
            animation.render(native)
            native.restore()
        }
    }
}
