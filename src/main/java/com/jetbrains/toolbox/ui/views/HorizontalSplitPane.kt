package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.awt.Cursor

import kotlin.math.abs
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

private val MinSidebarWidth = 120.dp
private val MaxSidebarWidth = 240.dp
val DefaultSidebarWidth = 200.dp
val CompactSidebarWidth = 56.dp
/**
 * With the defaults, a collapsing drag snaps from full to compact once the pointer is at or left
 * of 80 dp (88 - 8). An expanding drag leaves compact at 96 dp (88 + 8), or at 106 dp right after
 * a snap to compact.
 */
private val CompactBreakpoint = 88.dp

val HiddenSidebarWidth = 0.dp
/**
 * With the defaults, compact collapses to hidden at or left of 20 dp (28 - 8), and only at 10 dp
 * right after a snap to compact. Hidden expands to compact at 36 dp (28 + 8).
 */
private val HiddenBreakpoint = 28.dp

private val DividerWidth = 2.dp
private val DragHandleWidth = 6.dp

/**
 * Applied on both sides of each breakpoint, so a pointer wobbling around a breakpoint does not
 * flip the width back and forth.
 */
val BreakpointHysteresis = 8.dp

/**
 * Added to the hysteresis only while justSnappedToCompactWidth is set, which makes the compact
 * width harder to leave right after landing on it.
 */
val CompactBreakpointStickyExtra = 10.dp

private val DividerPointerIcon = PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR))

/**
 * Fully transparent in both themes, so the divider highlight fades to nothing at its top and
 * bottom ends.
 */
private val DividerHoveredSideColor: ThemeColor = ThemeColor(
    CrystalPalette.Grays.black100.copy(alpha = 0f),
    CrystalPalette.Grays.white100.copy(alpha = 0f)
)
private val DividerDraggedSideColor: ThemeColor = DividerHoveredSideColor

private val DividerHoveredCenterColor: ThemeColor = ThemeColor(
    CrystalPalette.Grays.black20,
    CrystalPalette.Grays.white20
)
private val DividerDraggedCenterColor: ThemeColor = ThemeColor(
    CrystalPalette.Grays.black40,
    CrystalPalette.Grays.white40
)

/**
 * A simple, classic horizontal split pane with draggable separator.
 *
 * Each side is a regular composable; only supports horizontal (left/right) split.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HorizontalSplitPane(
    initialSidebarWidth: Dp,
    modifier: Modifier = Modifier,
    dragHandleModifier: Modifier = Modifier,
    minSidebarWidth: Dp = MinSidebarWidth,
    maxSidebarWidth: Dp = MaxSidebarWidth,
    compactSidebarWidth: Dp = CompactSidebarWidth,
    compactBreakpoint: Dp = CompactBreakpoint,
    hiddenSidebarWidth: Dp = HiddenSidebarWidth,
    hiddenBreakpoint: Dp = HiddenBreakpoint,
    dividerWidth: Dp = DividerWidth,
    dragHandleWidth: Dp = DragHandleWidth,
    displayBreakpoints: Boolean = false,
    sidebarContent: @Composable BoxScope.() -> Unit,
    mainContent: @Composable BoxScope.() -> Unit,
    onDragHandleDoubleClick: () -> Unit = {},
    onDragHandleDrag: (newWidth: Dp) -> Unit,
) {
    // Check ordering of sizes:
    // hiddenSidebarWidth < hiddenBreakpoint < compactSidebarWidth < compactBreakpoint < minSidebarWidth < maxSidebarWidth
    require(minSidebarWidth < maxSidebarWidth) {
        "minSidebarWidth ($minSidebarWidth) must be less than maxSidebarWidth ($maxSidebarWidth)"
    }
    // The drag logic classifies widths as hidden (<= hidden), compact (<= compact) or full, and
    // the snap targets rely on this order. Compact -> full lands on minSidebarWidth, which must
    // sit above compactBreakpoint to count as full.
    require(compactSidebarWidth < minSidebarWidth) {
        "compactSidebarWidth ($compactSidebarWidth) must be less than minSidebarWidth ($minSidebarWidth)"
    }
    require(compactSidebarWidth < compactBreakpoint) {
        "compactSidebarWidth ($compactSidebarWidth) must be less than compactBreakpoint ($compactBreakpoint)"
    }
    require(compactBreakpoint < minSidebarWidth) {
        "compactBreakpoint ($compactBreakpoint) must be less than minSidebarWidth ($minSidebarWidth)"
    }
    require(hiddenBreakpoint < compactSidebarWidth) {
        "hiddenBreakpoint ($hiddenBreakpoint) must be less than compactSidebarWidth ($compactSidebarWidth)"
    }
    require(hiddenSidebarWidth < hiddenBreakpoint) {
        "hiddenSidebarWidth ($hiddenSidebarWidth) must be less than hiddenBreakpoint ($hiddenBreakpoint)"
    }

    // Pixel values below are recomputed on every composition, so a density change also changes
    // initialSidebarWidthPx and re-runs the sync effect.
    val density = LocalDensity.current

    // scope for the width animations and the delayed width reports
    val mainScope = rememberCoroutineScope()

    var dragHandleHovered by remember { mutableStateOf(false) }

    // states related to PaneDivider
    val dragHandlePressed = remember { mutableStateOf(false) }
    // Pressed turns true on any press, including a tap or double-click. Dragged is true only
    // between drag start and drag end or cancel.
    val dragHandleDragged = remember { mutableStateOf(false) }

    // set right after snapping to the compact width, so that leaving the compact width
    // requires dragging an extra distance
    val justSnappedToCompactWidth = remember { mutableStateOf(false) } // track clamped state

    // delayed width reports during a drag, deduplicated against the last reported width
    val reportJob = remember { mutableStateOf<Job?>(null) }
    // Starts at the initial width, so a snap back to that width before any other report is
    // deduplicated and not reported.
    val lastReportedSidebarWidth = remember { mutableStateOf(initialSidebarWidth) }

    // tolerance in px used when matching the current width against the known widths
    val tolerancePx = px(1.dp, density)
    // inline px conversions to reduce repetition
    val minSidebarWidthPx = px(minSidebarWidth, density)
    val maxSidebarWidthPx = px(maxSidebarWidth, density)
    val compactSidebarWidthPx = px(compactSidebarWidth, density)
    val compactBreakpointPx = px(compactBreakpoint, density)
    val hiddenSidebarWidthPx = px(hiddenSidebarWidth, density)
    val hiddenBreakpointPx = px(hiddenBreakpoint, density)
    // Clamped only to [hidden, max]. A width between hidden and min is kept as given, not moved to
    // compact or min.
    val initialSidebarWidthPx = px(initialSidebarWidth, density).coerceIn(hiddenSidebarWidthPx, maxSidebarWidthPx)

    // initialize the px-based state with the px-based initial width
    val sidebarWidthAnimatable = remember { Animatable(initialSidebarWidthPx) }

    // show the resize cursor over the whole pane while the drag handle is hovered or dragged
    val hoverModifierWhenDraggingOrHovering = if (dragHandleHovered || dragHandleDragged.value) {
        // overrideDescendants keeps the resize cursor while the pointer moves off the narrow
        // handle over sidebar or main content during a drag.
        Modifier.pointerHoverIcon(icon = DividerPointerIcon, overrideDescendants = true)
    } else {
        Modifier
    }

    Box(modifier = hoverModifierWhenDraggingOrHovering.then(modifier)) {
        // always sync with external changes to the initial width, unless the user is dragging
        LaunchedEffect(initialSidebarWidthPx) {
            if (!dragHandleDragged.value) {
                // snapTo applies an external width at once without animating. It is skipped
                // mid-drag so the user's drag is not overwritten.
                sidebarWidthAnimatable.snapTo(initialSidebarWidthPx)
            }
        }

        // Offset.Unspecified has NaN coordinates, which PaneDivider treats as "no position" and
        // centres the highlight.
        var pointerOffsetRelativeToDragHandle by remember { mutableStateOf(Offset.Unspecified) }

        // convert back to Dp for the UI only
        val sidebarWidth = with(density) { sidebarWidthAnimatable.value.toDp() }

        // the main horizontal split pane
        Row(modifier = Modifier.fillMaxSize()) {
            // the left side
            Box(modifier = Modifier.width(sidebarWidth).fillMaxHeight()) {
                sidebarContent()
            }
            // the right side
            Box(modifier = Modifier.fillMaxSize()) {
                // the drag handle lies at the left edge of the right side, above its content
                Box(
                    modifier = dragHandleModifier
                        .zIndex(1f)
                        .width(dragHandleWidth)
                        .fillMaxHeight()
                        .onPointerEvent(PointerEventType.Enter) { dragHandleHovered = true }
                        .onPointerEvent(PointerEventType.Exit) { dragHandleHovered = false }
                        .onPointerEvent(PointerEventType.Press) { dragHandlePressed.value = true }
                        .onPointerEvent(PointerEventType.Release) { dragHandlePressed.value = false }
                        .onPointerEvent(
                            PointerEventType.Move,
                            onEvent = {
                                // track the pointer position so the divider highlight follows it
                                val firstPointerEvent = it.changes.firstOrNull()
                                firstPointerEvent?.let {
                                    firstPointerEvent.consume()
                                    // The position is relative to the drag handle's own bounds,
                                    // and only its y is used for the highlight centre.
                                    pointerOffsetRelativeToDragHandle = firstPointerEvent.position
                                }
                            }
                        )
                        // double-click gesture
                        .pointerInput(Unit) {
                            detectTapGestures(
                                onDoubleTap = { onDragHandleDoubleClick() }
                            )
                        }
                        // drag gesture
                        .pointerInput(dragHandleWidth, compactSidebarWidth, compactBreakpoint, hiddenBreakpoint, minSidebarWidth, maxSidebarWidth) {
                            // Keyed on the sizes the handler reads, so the gesture detector
                            // restarts with fresh values when one of them changes.
                            detectHorizontalDragGestures(
                                onDragStart = {
                                    dragHandleDragged.value = true
                                    // drag started, cancel any pending report
                                    reportJob.value?.cancel()
                                    // allow fresh decision after drag start
                                    justSnappedToCompactWidth.value = false
                                },
                                onDragEnd = {
                                    dragHandleDragged.value = false
                                    // report final normalized width once at drag end; a snap still
                                    // animating reports the width it is heading to
                                    val finalWidth = toNormalizedReportWidth(
                                        sidebarWidthAnimatable.targetValue,
                                        hiddenSidebarWidth,
                                        compactSidebarWidth,
                                        minSidebarWidth,
                                        maxSidebarWidth,
                                        tolerancePx,
                                        density
                                    )
                                    lastReportedSidebarWidth.value = finalWidth
                                    onDragHandleDrag(finalWidth)
                                    justSnappedToCompactWidth.value = false
                                },
                                onDragCancel = {
                                    dragHandleDragged.value = false
                                    val finalWidth = toNormalizedReportWidth(
                                        sidebarWidthAnimatable.targetValue,
                                        hiddenSidebarWidth,
                                        compactSidebarWidth,
                                        minSidebarWidth,
                                        maxSidebarWidth,
                                        tolerancePx,
                                        density
                                    )
                                    lastReportedSidebarWidth.value = finalWidth
                                    onDragHandleDrag(finalWidth)
                                    justSnappedToCompactWidth.value = false
                                },
                                onHorizontalDrag = { change: PointerInputChange, dragAmountPx: Float ->
                                    change.consume()
                                    pointerOffsetRelativeToDragHandle = change.position

                                    val currentWidthPx = sidebarWidthAnimatable.value // current width in px
                                    val dragHandleHalfWidthPx = px(dragHandleWidth, density) / 2f
                                    // Left side of the pane is always at x = 0; compute the pointer's x relative to the pane's left.
                                    val pointerXRelativeToLeftSide = (change.position.x + currentWidthPx).coerceAtLeast(0f)
                                    val isSidebarExpanding = dragAmountPx > 0f
                                    val isSidebarCollapsing = dragAmountPx < 0f

                                    // hidden: width <= hidden width; compact: up to the compact width; full: wider than that
                                    val isHiddenMode = currentWidthPx <= hiddenSidebarWidthPx
                                    val isCompactMode = currentWidthPx > hiddenSidebarWidthPx && currentWidthPx <= compactSidebarWidthPx
                                    val isFullMode = currentWidthPx > compactSidebarWidthPx

                                    // hysteresis around each breakpoint
                                    val breakpointHysteresisPx = px(BreakpointHysteresis, density)
                                    // full -> (shrink) compact <-> (expand) full
                                    val compactDownThresholdPx = compactBreakpointPx - breakpointHysteresisPx
                                    val compactUpThresholdPx = compactBreakpointPx + breakpointHysteresisPx

                                    // compact -> (shrink) hidden <-> (expand) compact
                                    val hiddenDownThresholdPx = hiddenBreakpointPx - breakpointHysteresisPx
                                    val hiddenUpThresholdPx = hiddenBreakpointPx + breakpointHysteresisPx

                                    // extra distance needed to leave the compact width right after snapping to it
                                    val compactBreakpointStickyExtraPx = px(CompactBreakpointStickyExtra, density)


                                    // full -> compact
                                    if (isSidebarCollapsing && isFullMode && pointerXRelativeToLeftSide <= compactDownThresholdPx) {
                                        // The animation runs in mainScope without being awaited,
                                        // so later drag events see intermediate widths. A new
                                        // animateTo on the same Animatable cancels the one in
                                        // flight, so repeated triggers just restart towards the
                                        // same target.
                                        mainScope.launch { sidebarWidthAnimatable.animateTo(compactSidebarWidthPx, sidebarAnimationSpec()) }
                                        // Reported after 50 ms and only if it differs from the
                                        // last reported width, so quick back-and-forth crossings
                                        // report only the latest target.
                                        scheduleReportWidthChange(mainScope, reportJob, lastReportedSidebarWidth, compactSidebarWidth, onDragHandleDrag)
                                        // mark that we snapped to compact width, so that leaving the compact width
                                        // needs the extra sticky distance
                                        justSnappedToCompactWidth.value = true
                                        // Returns so that no free dragging is applied on the same
                                        // event as a snap.
                                        return@detectHorizontalDragGestures
                                    }
                                    // compact -> hidden
                                    if (isSidebarCollapsing && isCompactMode &&
                                        ((!justSnappedToCompactWidth.value && pointerXRelativeToLeftSide <= hiddenDownThresholdPx) ||
                                                (justSnappedToCompactWidth.value && pointerXRelativeToLeftSide <= hiddenDownThresholdPx - compactBreakpointStickyExtraPx))
                                    ) {
                                        mainScope.launch { sidebarWidthAnimatable.animateTo(hiddenSidebarWidthPx, sidebarAnimationSpec()) }
                                        scheduleReportWidthChange(mainScope, reportJob, lastReportedSidebarWidth, hiddenSidebarWidth, onDragHandleDrag)
                                        justSnappedToCompactWidth.value = false // reset because we are leaving compact towards hidden
                                        return@detectHorizontalDragGestures
                                    }

                                    // hidden -> compact
                                    if (isSidebarExpanding && isHiddenMode && pointerXRelativeToLeftSide >= hiddenUpThresholdPx) {
                                        mainScope.launch { sidebarWidthAnimatable.animateTo(compactSidebarWidthPx, sidebarAnimationSpec()) }
                                        scheduleReportWidthChange(mainScope, reportJob, lastReportedSidebarWidth, compactSidebarWidth, onDragHandleDrag)
                                        justSnappedToCompactWidth.value = true // now in compact state again
                                        return@detectHorizontalDragGestures
                                    }

                                    // compact -> full (minSidebarWidth)
                                    if (isSidebarExpanding && isCompactMode &&
                                        ((!justSnappedToCompactWidth.value && pointerXRelativeToLeftSide >= compactUpThresholdPx) ||
                                                (justSnappedToCompactWidth.value && pointerXRelativeToLeftSide >= compactUpThresholdPx + compactBreakpointStickyExtraPx))
                                    ) {
                                        mainScope.launch { sidebarWidthAnimatable.animateTo(minSidebarWidthPx, sidebarAnimationSpec()) }
                                        scheduleReportWidthChange(mainScope, reportJob, lastReportedSidebarWidth, minSidebarWidth, onDragHandleDrag)
                                        justSnappedToCompactWidth.value = false
                                        return@detectHorizontalDragGestures
                                    }


                                    // NORMAL HORIZONTAL DRAGGING between minSidebarWidth and maxSidebarWidth

                                    if (isFullMode) {
                                        // in full mode, no compactSidebarWidth is allowed, just minSidebarWidth
                                        if (currentWidthPx <= minSidebarWidthPx && dragAmountPx < 0f) return@detectHorizontalDragGestures // forbid collapsing below minSidebarWidth
                                        // Free dragging only happens inside [min, max]. Widths
                                        // between compact and min are only passed through while
                                        // animating.
                                        if (currentWidthPx >= maxSidebarWidthPx && dragAmountPx > 0f) return@detectHorizontalDragGestures // forbid expanding above maxSidebarWidth

                                        // at maxSidebarWidth, only start collapsing once the pointer is not right of the drag handle's center
                                        if (currentWidthPx >= maxSidebarWidthPx && dragAmountPx < 0f && change.position.x > dragHandleHalfWidthPx) return@detectHorizontalDragGestures
                                        // at minSidebarWidth, only start expanding once the pointer is not left of the drag handle's center
                                        if (currentWidthPx <= minSidebarWidthPx && dragAmountPx > 0f && change.position.x < dragHandleHalfWidthPx) return@detectHorizontalDragGestures
                                        // Example: at 230 dp, a +20 dp drag is clamped to 240 dp
                                        // (the default max).
                                        val newSidebarWidthPx = (currentWidthPx + dragAmountPx).coerceIn(minSidebarWidthPx, maxSidebarWidthPx)
                                        // At a clamp bound the width does not change, so no snap
                                        // coroutine is launched.
                                        if (newSidebarWidthPx != currentWidthPx) {
                                            // snapTo stops any running animation, so free dragging
                                            // takes over from an in-flight snap.
                                            mainScope.launch { sidebarWidthAnimatable.snapTo(newSidebarWidthPx) }
                                            // do NOT notify client here; report only once at drag end
                                        }
                                    }


                                }
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The divider (2 dp by default) is centred inside the wider handle (6 dp), so
                    // the grab area is larger than the visible line.
                    PaneDivider(
                        width = dividerWidth,
                        pointerPosition = pointerOffsetRelativeToDragHandle,
                        hovered = dragHandleHovered,
                        pressed = dragHandlePressed.value,
                        dragged = dragHandleDragged.value
                    )
                }
                // Composed after the handle in the same Box. The handle's zIndex keeps it drawn on
                // top and receiving pointer input first.
                mainContent()
            }
        }

        // Debug overlay with blue lines for widths and red lines for breakpoints. It does not show
        // the hysteresis thresholds actually used by the drag logic.
        if (displayBreakpoints) {
            // breakpoints
            Width(hiddenSidebarWidth)
            Breakpoint(hiddenBreakpoint)
            Width(compactSidebarWidth)
            Breakpoint(compactBreakpoint)
            Width(minSidebarWidth)
            Width(maxSidebarWidth)
        }
    }
}

@Composable
private fun PaneDivider(
    width: Dp,
    pointerPosition: Offset,
    hovered: Boolean,
    pressed: Boolean,
    dragged: Boolean,
) {
    val density = LocalDensity.current

    // A transition state keeps currentState apart from targetState, which is how a hover that is
    // only starting is detected below.
    val hoveredTransitionState = remember { MutableTransitionState(hovered) }
    hoveredTransitionState.targetState = hovered
    val hoveredTransition = rememberTransition(hoveredTransitionState, label = "HoveredTransition")

    val sides = if (pressed || dragged) {
        DividerDraggedSideColor.current
    } else if (hovered) {
        DividerHoveredSideColor.current
    } else {
        Color.Transparent
    }

    val center = if (pressed || dragged) {
        DividerDraggedCenterColor.current
    } else if (hovered) {
        DividerHoveredCenterColor.current
    } else {
        Color.Transparent
    }

    // The color change is delayed by 200 ms while the hover is starting and the handle is not dragged
    val hoveredAnimationDelay = if (!dragged && !hoveredTransition.currentState && hoveredTransition.targetState) 200 else 0

    // snap(delay) jumps to the new colour after the delay instead of fading. A hover that is
    // starting waits 200 ms unless dragging, so brief pass-overs do not flash, while leaving the
    // handle applies at once.
    val animatedSideColor by animateColorAsState(sides, snap(hoveredAnimationDelay))
    val animatedCenterColor by animateColorAsState(center, snap(hoveredAnimationDelay))

    // NaN until the first layout pass, and the highlight stays centred until then.
    val heightPx = remember { mutableStateOf(Float.NaN) }
    // keep the highlight center at least 32 dp away from both ends
    val minCenterFraction = if (heightPx.value != 0f && !heightPx.value.isNaN()) with(density) { 32.dp.toPx() } / heightPx.value else 0f
    // Example: at a height of 400 dp, the min fraction is 32 / 400 = 0.08 and the max is 0.92.
    val maxCenterFraction = 1f - minCenterFraction
    val centerFraction = if (heightPx.value.isNaN()) {
        .5f
    } else {
        val rawCenterFraction = pointerPosition.y / heightPx.value
        // abs(NaN) <= MAX_VALUE is false, so an unspecified pointer (NaN) or a zero height
        // (infinite or NaN ratio) falls back to the middle.
        val safeCenterFraction = if (abs(rawCenterFraction) <= Float.MAX_VALUE) rawCenterFraction else 0.5f
        safeCenterFraction.coerceIn(minCenterFraction, maxCenterFraction)
    }

    // A vertical gradient from transparent ends to the centre colour at the pointer's height, so
    // the line is brightest next to the pointer.
    Box(
        Modifier
            .width(width)
            .fillMaxHeight()
            .background(
                Brush.verticalGradient(
                    0f to animatedSideColor,
                    centerFraction to animatedCenterColor,
                    1f to animatedSideColor
                )
            )
            .onGloballyPositioned { heightPx.value = it.size.height.toFloat() }
    )
}

// vertical 1 dp marker line centered on x
@Composable
private fun Width(x: Dp, color: Color = Color.Blue) {
    val width = 1.dp
    // Shifted left by half the line width so the 1 dp line is centred on x.
    return Box(Modifier.offset(x = x - width / 2f).background(color).fillMaxHeight().width(width))
}

@Composable
private fun Breakpoint(x: Dp) {
    return Width(x, Color.Red)
}

fun <T> sidebarAnimationSpec(): DurationBasedAnimationSpec<T> {
    // A 150 ms ease-out shared by all breakpoint snaps. It is generic so it can be used for any
    // animated type.
    return tween(durationMillis = 150, easing = EaseOut)
}

/** Convert Dp to px using the provided density. */
private fun px(dp: Dp, density: Density): Float = with(density) { dp.toPx() }

/**
 * Check if current width [widthPx] is within [tolerancePx] of a target width given in Dp.
 */
private fun closeToPx(widthPx: Float, tolerancePx: Float, density: Density, target: Dp): Boolean =
    abs(widthPx - px(target, density)) <= tolerancePx

/** Normalize a pixel width into a canonical Dp constant if it matches hidden/compact/min/max within tolerance. */
private fun toNormalizedReportWidth(
    widthPx: Float,
    hiddenSidebarWidth: Dp,
    compactSidebarWidth: Dp,
    minSidebarWidth: Dp,
    maxSidebarWidth: Dp,
    tolerancePx: Float,
    density: Density,
): Dp {
    // The first match wins, in the order hidden, compact, min, max. Example: a width within 1 dp
    // of 56 dp is reported as exactly compactSidebarWidth, so px -> Dp rounding does not leak out.
    return when {
        closeToPx(widthPx, tolerancePx, density, hiddenSidebarWidth) -> hiddenSidebarWidth
        closeToPx(widthPx, tolerancePx, density, compactSidebarWidth) -> compactSidebarWidth
        closeToPx(widthPx, tolerancePx, density, minSidebarWidth) -> minSidebarWidth
        closeToPx(widthPx, tolerancePx, density, maxSidebarWidth) -> maxSidebarWidth
        else -> with(density) { widthPx.toDp() }
    }
}

/** Schedule a delayed width report unless duplicate. */
private fun scheduleReportWidthChange(
    scope: CoroutineScope,
    reportJob: MutableState<Job?>,
    lastReportedSidebarWidth: MutableState<Dp>,
    width: Dp,
    callback: (Dp) -> Unit,
) {
    // Cancelling the pending report leaves only the latest scheduled width to be delivered.
    reportJob.value?.cancel()
    reportJob.value = scope.launch {
        delay(50.milliseconds)
        // The last reported width is also updated directly at drag end, so a scheduled report
        // equal to it is dropped.
        if (lastReportedSidebarWidth.value != width) {
            lastReportedSidebarWidth.value = width
            callback(width)
        }
    }
}
