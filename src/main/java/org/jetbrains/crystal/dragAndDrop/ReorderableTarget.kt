/*
 * Lets an element be dragged to reorder it inside a container that provides a ReorderingContext,
 * and scrolls an enclosing ScrollableContext while the element is held near its top or bottom
 * edge. Both contexts come from modifier locals set by ancestors, and pointer handling is attached
 * only while the reordering context is enabled. Drag start and movement go straight to the
 * context. End or cancel first runs a short alpha animation, whose finish listener clears the
 * dragged flag and calls end. While dragging, layout callbacks compute a per-frame scroll speed
 * that a frame loop applies and reports back as drag movement.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.modifier.modifierLocalConsumer
import androidx.compose.ui.unit.center
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.ScrollableContext
import org.jetbrains.crystal.layout.ModifierLocalScrollableContext
import org.jetbrains.crystal.theme.CrystalPalette
import kotlin.math.max
import kotlin.math.min

fun Modifier.reorderableTarget(): Modifier = composed {

    // Null until the modifier-local consumer has run, so the first composition has no drag handler
    // and no autoscroll.
    val scrollableContext = remember { mutableStateOf<ScrollableContext?>(null) }
    val reorderingContext = remember { mutableStateOf<ReorderingContext?>(null) }
    val reorderableTargetState =
        remember { mutableStateOf( ReorderableTargetStateImpl(isDragged = false, isFocused = false) ) }

    // Pixels to scroll per frame, negative for up, zero outside the edge zones; only written while
    // the element is dragged.
    val scrollAmount = remember { mutableStateOf(0f) }

    val drop = remember { mutableStateOf(false) }
    // A tiny alpha animation after the drop; its end listener finishes the reordering.
    val alpha = animateFloatAsState(
        targetValue = if (drop.value) 0.99f else 1.0f,
        animationSpec = tween(
            durationMillis = 40,
            easing = LinearEasing,
        ),
    ) {
        // The listener also fires when the alpha animates back to 1 after drop is reset, and this
        // guard makes that second run do nothing.
        if (drop.value) {
            reorderableTargetState.value =
                reorderableTargetState.value.copy(isDragged = false)
            reorderingContext.value?.end()
            drop.value = false
        }
    }

    val enabled = reorderingContext.value?.enabled
    val isDragged = reorderableTargetState.value.isDragged

    // Keyed on all three values so the loop restarts when scrolling resumes or a drag starts, and
    // it exits as soon as the speed is zero or the drag is over.
    LaunchedEffect(scrollAmount.value, enabled, isDragged) {
        while (scrollAmount.value != 0f &&
               reorderingContext.value?.enabled == true &&
               reorderableTargetState.value.isDragged) {
            withFrameNanos {
                launch {
                    scrollableContext.value?.let {
                        // The scroll actually consumed is passed on as a vertical drag, so the
                        // dragged item keeps its place relative to the moving content.
                        val scrollConsumed = it.scrollBy(scrollAmount.value)
                        reorderingContext.value?.drag(
                            Offset(x = 0f, y = scrollConsumed)
                        )
                    }
                }
            }
        }
    }

    this.modifierLocalConsumer {
        scrollableContext.value = ModifierLocalScrollableContext.current
        reorderingContext.value = modifierLocalReorderingContext.current
    }.onFocusChanged {
        // hasFocus also counts focus held by a child, not only by this element.
        reorderableTargetState.value = reorderableTargetState.value.copy(isFocused = it.isFocused || it.hasFocus)
    }.run {
        if (reorderingContext.value?.enabled == true) {
            // With the Unit key the handler is never restarted, but its lambdas read the state
            // holders on each call, so they always see the current contexts.
            this.pointerInput(Unit) {
                // End and cancel only set drop, so the reordering finishes after the alpha
                // animation rather than at once.
                detectDragGestures(
                    onDragStart = { offset ->
                        reorderableTargetState.value =
                            reorderableTargetState.value.copy(isDragged = true)
                        reorderingContext.value?.start(offset)
                    },
                    onDragEnd = {
                        drop.value = true
                    },
                    onDragCancel = {
                        drop.value = true
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        reorderingContext.value?.drag(dragAmount)
                    }
                )
            }
        } else {
            this
        }
    }.run {
        // The opaque background keeps the dragged element from showing the items beneath it.
        if (reorderableTargetState.value.isDragged) {
            this
                .onGloballyPositioned { coordinates ->
                    val center = coordinates.size.center
                    // The centre in window coordinates, which positionInScrollable converts into
                    // the scroll container's own space.
                    val dragTargetCenter =
                        coordinates.positionInWindow() +
                        Offset(center.x.toFloat(), center.y.toFloat())

                    scrollAmount.value = if (scrollableContext.value != null) {
                        val direction = reorderingContext.value?.dragDirection ?: DragDirection.None
                        scrollAmount(scrollableContext.value!!, dragTargetCenter, direction)
                    } else {
                        0f
                    }
                }
                .alpha(alpha.value)
                .background(CrystalPalette.General.windowBackground.current)
        } else {
            this
        }
    }.then(reorderableTargetState.value)
}

private fun scrollAmount(
    scrollableContext: ScrollableContext,
    dragTargetCenter: Offset,
    dragDirection: DragDirection
): Float {
    // Without a drag direction nothing scrolls, even inside an edge zone.
    if (dragDirection == DragDirection.None) return 0f

    // The top and bottom thirds of the container are the scroll zones, and speed grows toward the
    // outer edge.
    val scrollAreaSize = scrollableContext.size.height / 3
    val pixelConversionRatio = 6

    val positionInScrollable = scrollableContext.positionInScrollable(dragTargetCenter)

    // Example: height 600 gives zone 200, and a centre at y 50 moving Up gives (200 - 50) * 100 /
    // 200 = 75, so the result is -12.5 pixels per frame; y below 0 is clamped, capping it near
    // -16.7.
    return if (positionInScrollable.y <= scrollAreaSize && dragDirection == DragDirection.Up) {
        val scrollSensitivePortionWithSigns =
            max(0f, positionInScrollable.y)
        val scrollSensitivePortionAbs =
            scrollAreaSize - scrollSensitivePortionWithSigns
        val scrollSensitivePercentage =
            scrollSensitivePortionAbs * 100 / scrollAreaSize

        -scrollSensitivePercentage / pixelConversionRatio   // pixels / frame
    } else if (
        positionInScrollable.y >= scrollableContext.size.height - scrollAreaSize
        && dragDirection == DragDirection.Down
    ) {
        // Example: height 600 and y 550 moving Down give 550 - 400 = 150, which is 75 percent and
        // 12.5 pixels per frame; y beyond the bottom is clamped to the height.
        val scrollSensitivePortionWithSigns =
            min(scrollableContext.size.height.toFloat(), positionInScrollable.y)
        val scrollSensitivePortionAbs =
            scrollSensitivePortionWithSigns - (scrollableContext.size.height - scrollAreaSize)
        val scrollSensitivePercentage =
            scrollSensitivePortionAbs * 100 / scrollAreaSize

        scrollSensitivePercentage / pixelConversionRatio
    } else {
        0f
    }
}
