/*
 * Draws a dark tooltip-like popup with a small arrow pointing at its anchor, and decides when that
 * popup asks to be dismissed. The main Callout waits, fades the popup in, and scrolls the
 * enclosing vertical scrollable to centre the popup if part of it is outside that scrollable. The
 * popup's measured bounds are shared through popupRect, and a scrollCompleted flag gates
 * dismissal. After scrolling settles, the popup requests dismissal once when it is mostly scrolled
 * out, when Escape is pressed, or when it leaves composition. The second Callout lays out a
 * banner, a header, content and buttons inside the first.
 */
package org.jetbrains.crystal

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import kotlinx.coroutines.delay
import org.jetbrains.crystal.animations.defaultTween
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import org.jetbrains.crystal.layout.LocalVerticalScrollableRect
import org.jetbrains.crystal.layout.LocalVerticalScrollableState
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.crystalDarkTheme

private val DefaultArrowWidth = 16.dp
// Escape key code
private val CloseHotkey = Hotkey(InputKey.Escape)

/**
 * Three arrow widths (48dp by default), which matches the TopArrow or StartArrow footprint: the
 * arrow plus padding of one arrow width on each side. CalloutContent uses this as its minimum size
 * so the body is never narrower or shorter than its arrow.
 */
internal val DefaultPaddedArrowWidth = DefaultArrowWidth * 3
internal val DefaultOffset = 2.dp

@Composable
private fun CalloutContent(content: @Composable () -> Unit) {
    // Colours are fixed to the dark palette whatever the surrounding theme, so text stays readable
    // on the dark popup background.
    WithContentColor(CrystalPalette.General.primaryText.dark) {
        Box(
            modifier = Modifier
                .background(CrystalPalette.General.popupBackground.dark, RoundedCornerShape(0.5.unit))
                .sizeIn(
                    minWidth = DefaultPaddedArrowWidth,
                    minHeight = DefaultPaddedArrowWidth,
                    maxWidth = 280.dp
                )
                .padding(2.unit),
        ) {
            content()
        }
    }
}

// Percentage of the callout's height that sticks out of the container, vertically.
private fun Rect.getHiddenPercents(containerRect: Rect?): Int {
    if (containerRect == null || containerRect == Rect.Zero) return 0

    val topDiff = containerRect.top - top
    val bottomDiff = bottom - containerRect.bottom
    val maxDiff = topDiff.coerceAtLeast(bottomDiff)

    return if (maxDiff > 0) (maxDiff / height * 100).toInt() else 0
}

@Composable
fun Callout(
    calloutAlignment: CalloutAlignment = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Unspecified,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val scrollableState = LocalVerticalScrollableState.current
    val scrollableRect = LocalVerticalScrollableRect.current

    // Keyed only on calloutAlignment, so changing just arrowAlignment, offset or density keeps the
    // provider built with the earlier values.
    val positionProvider = remember(calloutAlignment) {
        CalloutPositionProvider(calloutAlignment, arrowAlignment, density, offset)
    }

    val visibilityAlpha = remember { Animatable(0f) }
    var popupRect by remember { mutableStateOf(Rect.Zero) }
    var shouldShow by remember { mutableStateOf(false) }
    var scrollCompleted by remember { mutableStateOf(false) }

    // Guards onLeave so onDismissRequest runs at most once, even though dispose, Escape and
    // scroll-out can each trigger it.
    var isLeaveWasCalled by remember {
        mutableStateOf(false)
    }

    val onLeave: () -> Unit = remember {
        { if (!isLeaveWasCalled) {
            isLeaveWasCalled = true
            onDismissRequest()
        } }
    }

    // Alpha starts at 0, so the popup is invisible until the fade in the LaunchedEffect below.
    val modifier = Modifier.graphicsLayer(alpha = visibilityAlpha.value)

    val popupModifier = modifier.onGloballyPositioned(
        remember(scrollableRect) {
            { coordinates: LayoutCoordinates ->
                popupRect = coordinates.boundsInRoot()
                // Every layout pass records the popup's bounds for the scroll logic. Auto-dismiss
                // is held back until scrollCompleted, so the popup's first off-screen position and
                // the centring scroll can't close it. After that, dismissal happens once a quarter
                // or more of its height is outside the scrollable.
                if (scrollCompleted && popupRect.getHiddenPercents(scrollableRect) >= 25) {
                    onLeave()
                }
            }
        }
    )

    // The popup is not composed at all during the first 500 ms. popupRect therefore stays
    // Rect.Zero until it has been laid out.
    if (shouldShow) {
        Popup(popupPositionProvider = positionProvider) {
            when (calloutAlignment) {
                CalloutAlignment.Top -> {
                    Column(
                        modifier = popupModifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = arrowAlignment.horizontalAlignment,
                    ) {
                        CalloutContent(content)
                        // Content sits above an arrow pointing down, so the callout appears above
                        // its anchor; Bottom reverses the order and flips the arrow to point up.
                        TopArrow()
                    }
                }

                CalloutAlignment.Bottom -> {
                    Column(
                        modifier = popupModifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = arrowAlignment.horizontalAlignment,
                    ) {
                        TopArrow(invert = true)
                        CalloutContent(content)
                    }
                }

                CalloutAlignment.Start -> {
                    Row(
                        modifier = popupModifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = arrowAlignment.verticalAlignment,
                    ) {
                        CalloutContent(content)
                        StartArrow()
                    }
                }

                CalloutAlignment.End -> {
                    Row(
                        modifier = popupModifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = arrowAlignment.verticalAlignment,
                    ) {
                        StartArrow(invert = true)
                        CalloutContent(content)
                    }
                }
                else -> {}
            }
        }
    }

    LaunchedEffect(Unit) {
        delay(500L)
        shouldShow = true
        visibilityAlpha.animateTo(1f, animationSpec = defaultTween())
        // This reads popupRect after the fade-in, by which time the popup has been positioned.
        // With no scrollable state, an empty container rect, or a popup that already fits, nothing
        // is scrolled and dismissal tracking starts at once.
        if (scrollableState == null || scrollableRect == Rect.Zero || popupRect.getHiddenPercents(
                scrollableRect
            ) <= 0
        ) {
            scrollCompleted = true
            return@LaunchedEffect
        }

        // Scrolls by the gap between the two centres so the popup ends up centred. Example: popup
        // centre y 600 and container centre y 300 scroll by 300 px. The one-second wait lets the
        // 750 ms scroll and the re-layouts it causes finish before the scroll-out check is
        // enabled.
        val offset = popupRect.center.y - scrollableRect.center.y
        scrollableState.animateScrollBy(offset, animationSpec = defaultTween(750))
        delay(1000L)

        scrollCompleted = true
    }

    DisposableEffect(Unit) {
        // Leaving composition also reports dismissal, unless onLeave already did.
        onDispose { onLeave() }
    }

    HotkeyEffect(CloseHotkey, onLeave)
}

@Composable
fun Callout(
    onDismissRequest: () -> Unit,
    calloutAlignment: CalloutAlignment = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Unspecified,
    banner: (@Composable () -> Unit)? = null,
    header: (@Composable RowScope.() -> Unit)? = null,
    buttons: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    // Wraps a fixed layout in the basic Callout: optional banner, optional bold header row, the
    // caller's content, then a row of buttons, all start-aligned.
    Callout(
        calloutAlignment = calloutAlignment,
        arrowAlignment = arrowAlignment,
        offset = offset,
        onDismissRequest = onDismissRequest,
    ) {
        Column(horizontalAlignment = Alignment.Start) {
            if (banner != null) {
                Box(modifier = Modifier.padding(bottom = 1.5.unit).fillMaxWidth()) {
                    banner()
                }
            }

            if (header != null) {
                // The header gets the dark theme's onSurface colour and a bold copy of the current
                // text style; the other sections keep CalloutContent's colour.
                WithContentColor(
                    crystalDarkTheme.onSurface,
                    LocalTextStyle provides LocalTextStyle.current.copy(fontWeight = FontWeight.Bold)
                ) {
                    Row {
                        header.invoke(this)
                    }
                }
            }

            content()

            Row(
                modifier = Modifier.padding(top = 1.5.unit),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                buttons()
            }
        }
    }
}

@Composable
private fun Arrow(
    direction: ArrowDirection,
    modifier: Modifier = Modifier,
    invert: Boolean = false,
    width: Dp = DefaultArrowWidth,
) {
    // The Dp value is used as a plain number and later turned back into dp, so the size stays in
    // dp. With the default 16dp, ToBottom gives IntSize(16, 8), a 16dp × 8dp box; ToRight gives 8
    // × 16.
    val widthPx = width.value.toInt()
    val size = when (direction) {
        ArrowDirection.ToBottom -> IntSize(widthPx, widthPx / 2.dp.value.toInt())
        ArrowDirection.ToRight -> IntSize(widthPx / 2.dp.value.toInt(), widthPx)
    }

    // Rotation is applied before the background, so the shape itself is turned 180 degrees and the
    // arrow points the opposite way.
    val finalModifier = (if (invert) modifier.rotate(180f) else modifier)
        .background(CrystalPalette.General.popupBackground.dark, ArrowShape(direction))

    Box(
        modifier = finalModifier.size(width = size.width.dp, height = size.height.dp)
    )
}

@Composable
private fun TopArrow(modifier: Modifier = Modifier, invert: Boolean = false, width: Dp = DefaultArrowWidth) {
    Row(
        modifier = modifier.padding(horizontal = width),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Arrow(ArrowDirection.ToBottom, invert = invert, width = width)
    }
}

@Composable
private fun StartArrow(modifier: Modifier = Modifier, invert: Boolean = false, width: Dp = DefaultArrowWidth) {
    Column(
        modifier = modifier.padding(vertical = width),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Arrow(ArrowDirection.ToRight, invert = invert, width = width)
    }
}
