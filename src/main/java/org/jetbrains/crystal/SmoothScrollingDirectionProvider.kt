/*
 * Tracks which axis dominates pointer scroll input inside a Box and exposes it to descendant
 * composables through a composition local. For each scroll event, the deltas of all pointer
 * changes are summed, turned into absolute values and added to a running total offset. Whichever
 * axis has the larger total becomes the direction, and a tie gives None. Both the total and the
 * direction are created with the same ScrollTimeout. Outside a provider,
 * LocalSmoothScrollingDirection reads None.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import org.jetbrains.crystal.animations.rememberResettableState
import kotlin.math.abs
import kotlin.time.Duration.Companion.milliseconds

/** Returns current smooth scrolling direction, based on events. Use [SmoothScrollingDirectionProvider] to track it. */
val LocalSmoothScrollingDirection: ProvidableCompositionLocal<SmoothScrollingDirection> = compositionLocalOf {
    SmoothScrollingDirection.None
}

private val ScrollTimeout = 300.milliseconds

@Composable
fun SmoothScrollingDirectionProvider(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    var absoluteScrollOffset by rememberResettableState(Offset.Zero, ScrollTimeout)
    var direction by rememberResettableState(
        SmoothScrollingDirection.None,
        ScrollTimeout,
    )

    Box(
        modifier = modifier.pointerInput(Unit) {
            awaitEachGesture {
                val event = awaitPointerEvent()
                // Presses, moves and other non-scroll events leave both the total and the
                // direction unchanged.
                if (event.type != PointerEventType.Scroll) return@awaitEachGesture

                // Accumulate the magnitude of scrolling on each axis to decide the dominant direction
                val scrollDelta = event.changes.fold(Offset.Zero) { acc, change -> acc + change.scrollDelta }
                // Absolute values make opposite scrolls add up instead of cancelling, so deltas
                // (0,3) and then (0,-3) give (0,6), which counts as Vertical.
                absoluteScrollOffset += scrollDelta.absoluteOffset
                // Equal axes, such as (2,2) or a zero total, fall through to None.
                direction = when {
                    absoluteScrollOffset.isVertical -> SmoothScrollingDirection.Vertical
                    absoluteScrollOffset.isHorizontal -> SmoothScrollingDirection.Horizontal
                    else -> SmoothScrollingDirection.None
                }
            }
        },
    ) {
        CompositionLocalProvider(LocalSmoothScrollingDirection provides direction) {
            content()
        }
    }
}

val Offset.absoluteOffset: Offset
    get() = Offset(abs(x), abs(y))

/**
 * The comparison is strict and is meant for absolute offsets, since a signed value such as (0,-5)
 * would not count as vertical.
 */
val Offset.isVertical: Boolean
    get() = y > x

val Offset.isHorizontal: Boolean
    get() = x > y
