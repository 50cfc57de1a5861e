/*
 * Helpers that resize, clamp and apply window rectangles for Compose desktop windows and dialogs.
 * A WindowRect passes through updateSize or fitToScreen, which find the screen holding the
 * window's top-left corner and clamp the bounds to it with DpRect.fitToScreen. updateRect then
 * writes the result into a WindowState or DialogState. Positions or sizes with NaN coordinates
 * count as unspecified, so alignment and clamping are skipped.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.Rect
import com.jetbrains.toolbox.desktop.calcScreenRectForPoint
import com.jetbrains.toolbox.ui.tray.fitToScreen
import org.tinylog.kotlin.Logger
import kotlin.math.roundToInt

/**
 * Update the rectangle of the window to [newrect] value.
 * An absolute position with unspecified coordinates is replaced by WindowPosition.PlatformDefault.
 */
fun WindowState.updateRect(newrect: WindowRect) {
  val effectivePostion = newrect.position.let {
    if (it is WindowPosition.Absolute && (it.x.value.isNaN() || it.y.value.isNaN())) {
      Logger.info { "Absolute position cannot contain unspecified coordinates. WindowPosition.PlatformDefault is used" }
      WindowPosition.PlatformDefault
    } else {
      it
    }
  }

  // Position and size are assigned only when they differ, so unchanged values cause no state
  // write.
  if (position != effectivePostion)
    position = effectivePostion

  if (size != newrect.size)
    size = newrect.size
}

/**
 * Same as the WindowState version: an absolute position with a NaN coordinate becomes
 * PlatformDefault, and each property is written only when it changed.
 */
fun DialogState.updateRect(newrect: WindowRect) {
  val effectivePostion = newrect.position.let {
    if (it is WindowPosition.Absolute && (it.x.value.isNaN() || it.y.value.isNaN())) {
      Logger.info { "Absolute position cannot contain unspecified coordinates. WindowPosition.PlatformDefault is used" }
      WindowPosition.PlatformDefault
    } else {
      it
    }
  }

  if (position !=effectivePostion)
    position = effectivePostion

  if (size != newrect.size)
    size = newrect.size
}

/**
 * Resize the window rectangle to [newSize], keeping it aligned to [anchor] and within the current screen.
 */
fun WindowRect.updateSize(newSize: DpSize, anchor: Alignment): WindowRect {
  if (position.isActuallySpecified() && size.isActuallySpecified() && newSize.isActuallySpecified()) {
    // The offset keeps the anchor point fixed: with Center, an old size of 400x300 and a new size
    // of 600x500, the offset is (-100, -100), so the window grows evenly on all sides.
    val offset = anchor.alignOffset(newSize, size)
    // The screen is chosen by the current top-left corner, truncated to whole pixels.
    val currentScreenRect = calcScreenRectForPoint(Point(position.x.value.toInt(), position.y.value.toInt()))
    // The bounds are rounded to whole dp before clamping, so the resulting left and top are
    // integral.
    val newBounds = DpRect(DpOffset(position.x + offset.x, position.y + offset.y), newSize).round().fitToScreen(currentScreenRect)
    return WindowRect(WindowPosition.Absolute(newBounds.left, newBounds.top), newSize)
  } else {
    Logger.warn { "Position, size or newSize are not actually specified. Size is updated, but alignment is skipped" }
    // The old position is kept as it is, even if it is PlatformDefault or partly NaN.
    return WindowRect(position, newSize)
  }
}

/**
 * Adjust the window rectangle to fit the screen returned by [screenRectForPoint]
 */
internal fun WindowRect.fitToScreen(screenRectForPoint: (Point) -> Rect? = ::calcScreenRectForPoint): WindowRect {
  return if (position.isActuallySpecified() && size.isActuallySpecified()) {
    // The screen is looked up at the window's coordinates: position (1600, 900) queries point
    // (1600, 900).
    val screenRect = screenRectForPoint(Point(position.x.value.toInt(), (position.y.value.toInt())))
    // A null means no screen matched the point, so the rectangle is returned unchanged.
    if (screenRect == null) {
      Logger.warn { "Screen rect is null for position $position. Adujustment is skipped" }
      this
    } else {
      val fitted = DpRect(DpOffset(position.x, position.y), size).fitToScreen(screenRect)
      val postition = WindowPosition.Absolute(fitted.left, fitted.top)
      // The size is recomputed from the fitted edges, so any change fitToScreen made to the extent
      // is kept.
      val newDesktopSize = DpSize(fitted.right - fitted.left, fitted.bottom - fitted.top)
      WindowRect(postition, newDesktopSize)
    }
  } else {
    Logger.warn { "Window position and size should be fully specified to be adjusted to the screen. Adujustment is skipped" }
    this
  }
}

context(density: Density)
internal fun IntSize.toDpSize(): DpSize = with(density) { DpSize(width.toDp(), height.toDp()) }

/**
 * isSpecified alone accepts an Absolute position whose coordinates are NaN, so both axes are also
 * checked.
 */
internal fun WindowPosition.isActuallySpecified() = isSpecified && !x.value.isNaN() && !y.value.isNaN()

internal fun DpSize.isActuallySpecified() = this!= DpSize.Unspecified && !width.value.isNaN() && !height.value.isNaN()

/**
 * roundToInt throws on NaN, so unspecified values pass through unchanged.
 */
private fun Dp.roundIfSpecified() = if (value.isNaN()) this else Dp(value.roundToInt().toFloat())

private fun DpRect.round() = DpRect(
  left.roundIfSpecified(),
  top.roundIfSpecified(),
  right.roundIfSpecified(),
  bottom.roundIfSpecified()
)

/**
 * NaN maps to 0 and negative values are raised to 0, so Alignment.align always receives
 * non-negative sizes.
 */
private fun DpSize.toIntSize(): IntSize {
  return IntSize(
    width = if (width.value.isNaN()) 0 else width.value.roundToInt().coerceAtLeast(0),
    height = if (height.value.isNaN()) 0 else height.value.roundToInt().coerceAtLeast(0)
  )
}

private fun IntOffset.toDpOffset(): DpOffset = DpOffset(Dp(x.toFloat()), Dp(y.toFloat()))

/**
 * The layout direction is fixed to left-to-right, so Start always means the left edge.
 */
private fun Alignment.alignOffset(size: DpSize, space: DpSize): DpOffset = align(size.toIntSize(), space.toIntSize(), LayoutDirection.Ltr).toDpOffset()
