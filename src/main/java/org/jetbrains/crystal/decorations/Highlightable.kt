/*
 * Adds a Compose modifier that flashes a translucent overlay on its content when a shared
 * highlight controller publishes a pending event whose id equals this element's target. Each
 * element watches the controller state and tries to claim the event token, doing nothing for that
 * event when the claim fails. It can first scroll itself into view, centred in the surrounding
 * vertical scroll area, and then fades the overlay in and out. The token is cleared once the fade
 * has begun, or handed back through unclaim if the work stops earlier.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.layout.LocalVerticalScrollableRect
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Reading this local with no provider above it throws through error, so every highlightable
 * element needs a HighlightController provided higher in the tree.
 */
val LocalHighlightController: ProvidableCompositionLocal<HighlightController> = compositionLocalOf {
    error("CompositionLocal HighlightController not present")
}

private val DefaultHighlightColor: ThemeColor = CrystalPalette.General.searchTextSelection

private val DefaultHighlightShape: RoundedCornerShape = islandShape

/**
 * Highlights the content behind this modifier when [target] is the pending highlight event.
 *
 * @param autoscroll
 * Whether to scroll the content into view before highlighting.
 */
fun Modifier.highlightable(
    target: HighlightTarget,
    color: ThemeColor = DefaultHighlightColor,
    shape: Shape = DefaultHighlightShape,
    durationMillis: Int = 2000,
    delayMillis: Int = 300,
    autoscroll: Boolean = true,
): Modifier = composed {
    val controller = LocalHighlightController.current
    val localVerticalScrollableRect = LocalVerticalScrollableRect.current
    val requester = remember { BringIntoViewRequester() }
    // Holds the element's size as a rect at the origin, so top is always 0. Rect.Zero also means
    // "not positioned yet" for the wait loop below.
    val rectState = remember { mutableStateOf(Rect.Zero) }
    val progress = remember { Animatable(0f) }

    // When autoscroll is false, neither position tracking nor the bring-into-view requester is
    // attached, and the effect skips scrolling.
    val modifier = if (autoscroll) {
        val onPositioned = remember {
            { coordinates: LayoutCoordinates ->
                rectState.value = coordinates.size.toSize().toRect()
            }
        }
        this
            .onGloballyPositioned(onPositioned)
            .bringIntoViewRequester(requester)
    } else {
        this
    }
    // Collection restarts when controller, target or autoscroll change. collectLatest cancels a
    // running highlight when a newer state arrives, and that cancellation runs the finally block.
    LaunchedEffect(controller, target, autoscroll) {
        controller.state.collectLatest { controllerState ->
            val state = controllerState as? HighlightState.Pending
            val event = state?.event
            if (event != null && event.id == target) {
                if (!controller.claim(event.token)) {
                    return@collectLatest
                }
                // Chooses in finally whether the token is consumed with clear or given back with
                // unclaim.
                var cleared = false
                try {
                    if (autoscroll) {
                        // Wait until the content has been positioned
                        while (rectState.value == Rect.Zero) {
                            delay(16L)
                        }
                        val positionedRect: Rect = rectState.value
                        val availableRectHeight: Float = localVerticalScrollableRect.height
                        // Example: a viewport height of 600 and an element height of 200 give
                        // padding 200, so the requested rect spans -200 to 400 and the element is
                        // centred. An element taller than the viewport gets no padding.
                        val paddingHeight: Float = if (availableRectHeight <= positionedRect.height) {
                            // Content doesn't fit - no padding
                            0f
                        } else {
                            // Add half padding above and below
                            (availableRectHeight - positionedRect.height).div(2)
                        }
                        val desiredRect = positionedRect.copy(
                            top = positionedRect.top - paddingHeight,
                            bottom = positionedRect.bottom + paddingHeight,
                        )
                        requester.bringIntoView(desiredRect)
                    }
                    progress.stop()
                    if (delayMillis > 0) {
                        delay(timeMillis = delayMillis.toLong())
                    }
                    progress.snapTo(0f)
                    // This is set before the animation starts, so a cancellation during the fade
                    // still clears the token instead of unclaiming it.
                    cleared = true // clean up controller state in the `finally`
                    // With the default 2000 ms, the fade-in lasts 100 ms and the fade-out 1900 ms.
                    // toInt truncates any fractional milliseconds.
                    progress.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(
                            durationMillis = (durationMillis * 0.05f).toInt(),
                            easing = LinearEasing
                        )
                    )
                    progress.animateTo(
                        targetValue = 0f,
                        animationSpec = tween(
                            durationMillis = (durationMillis * 0.95f).toInt(),
                            easing = LinearEasing
                        )
                    )
                } finally {
                    if (cleared) {
                        controller.clear(event.token)
                    } else {
                        controller.unclaim(event.token)
                    }
                }
            }
        }
    }

    // The overlay alpha is the theme colour's alpha times progress. Reading progress.value here
    // recomposes the element on each animation frame, and coerceIn keeps the alpha within 0..1.
    val withOverlay = modifier.background(
        color = run {
            val originColor = color.current
            originColor.copy(alpha = (originColor.alpha * progress.value).coerceIn(0f, 1f))
        },
        shape = shape
    )

    withOverlay
}

/**
 * Uses the JVM's monotonic nanosecond clock as the token value.
 */
private fun nextToken(): Long {
    return System.nanoTime()
}
