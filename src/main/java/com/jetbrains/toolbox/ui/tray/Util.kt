/*
 * Computes the tray widget window's size and screen position from the tray icon location and the
 * display frames. The size functions cap a constant widget height to the display.
 * calcTrayWidgetPosition builds a rectangle at the icon and clamps it into the visible frame with
 * fitToScreen, and falls back to a window alignment when the icon location is unknown.
 */
package com.jetbrains.toolbox.ui.tray

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.height
import androidx.compose.ui.unit.width
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.Rect
import com.jetbrains.toolbox.desktop.calcScreenRectForPoint
import com.jetbrains.toolbox.desktop.display.ScreenFrames
import com.jetbrains.toolbox.ui.window.TRAY_NEXT_GEN_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.window.TRAY_NEXT_GEN_WIDGET_WIDTH
import com.jetbrains.toolbox.ui.window.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.window.TRAY_WIDGET_WIDTH
import org.tinylog.kotlin.Logger

private val TRAY_WIDGET_OFFSET = 5.dp

/**
 * The location parameter is not read, and the width always stays at its constant. Example: a full
 * frame 1000 high caps the height at 800dp, and a visible frame 760 high then lowers it to 760dp.
 */
fun calcTrayWidgetSize(location: Point, screenFrames: ScreenFrames?): DpSize {
  var width = TRAY_WIDGET_WIDTH
  var height = TRAY_WIDGET_HEIGHT

  if (screenFrames != null) {
    val (fullScreenFrame, visibleScreenFrame) = screenFrames

    // Limit the widget to 80% of the full screen height
    val minWidgetHeight = fullScreenFrame.height * 0.8

    height = height.coerceAtMost(minWidgetHeight.dp)

    height = height.coerceAtMost(visibleScreenFrame.height.dp)
  }

  return DpSize(width, height)
}

/**
 * Applies the same height caps to the next-gen constants; with null frames both constants are
 * returned unchanged.
 */
fun calcTrayNextGenWidgetSize(screenFrames: ScreenFrames?): DpSize {
  var width = TRAY_NEXT_GEN_WIDGET_WIDTH
  var height = TRAY_NEXT_GEN_WIDGET_HEIGHT


  if (screenFrames != null) {
    val (fullScreenFrame, visibleScreenFrame) = screenFrames

    // Limit the widget to 80% of the full screen height
    val minWidgetHeight = fullScreenFrame.height * 0.8

    height = height.coerceAtMost(minWidgetHeight.dp)

    height = height.coerceAtMost(visibleScreenFrame.height.dp)
  }


  return DpSize(width, height)
}

fun calcTrayWidgetPosition(trayLocation: Point, widgetSize: DpSize, screenFrames: ScreenFrames?): WindowPosition {
  // A zero point counts as an unknown icon location, so anchor becomes null and an alignment-based
  // position is used instead.
  val anchor: DpOffset? =  trayLocation.takeIf { it != Point.zero }
    ?.let {
      DpOffset(it.x.dp, it.y.dp)
    }



  // Without frames, the screen holding the tray point is looked up instead.
  val screen = screenFrames?.visibleScreenFrame ?: calcScreenRectForPoint(trayLocation)
  val rect: WindowPosition = when {
    Os.isMac() -> anchor?.let {
      // Center the widget horizontally below the tray icon
      DpRect(
        DpOffset(it.x - widgetSize.width / 2, it.y + TRAY_WIDGET_OFFSET),
        widgetSize
      ).fitToScreen(screen)
        .let { fitted -> WindowPosition(fitted.left, fitted.top) }
    } ?: WindowPosition(Alignment.TopEnd)

    else -> anchor?.let {
      // Windows/Linux
      DpRect(it, widgetSize)
        .fitToScreen(screen)
        .let { fitted -> WindowPosition(fitted.left, fitted.top) }
    } ?: WindowPosition(if (Os.isWindows()) Alignment.BottomEnd else Alignment.TopEnd)

  }
  Logger.debug { "Calculated tray widget position: $rect" }

  return rect
}

/**
 * Shrinks the rect to the screen size first, so the clamp ranges below never invert. Example: on a
 * screen spanning 0 to 1000, a rect at left 900 with width 300 ends up at left 700. A null screen
 * returns the rect as it is.
 */
fun DpRect.fitToScreen(screen: Rect?): DpRect {
  if (screen == null) return this
  val newWidth = width.coerceAtMost(screen.width.dp)
  val newHeight = height.coerceAtMost(screen.height.dp)
  val left = left.coerceIn(screen.left.dp, screen.right.dp - newWidth)
  val top = top.coerceIn(screen.top.dp, screen.bottom.dp - newHeight)
  return DpRect(left, top, left + newWidth, top + newHeight)
}
