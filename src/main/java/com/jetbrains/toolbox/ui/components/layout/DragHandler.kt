package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.ui.unit.IntOffset
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter

/**
 * This handler makes a [window] draggable.
 * Upon registration [window] location and pointer location are saved and used
 * for calculating the next location of the [window] upon drag.
 * Upon mouse released the [window] must not be draggable anymore.
 */
private class DragHandler(
  private val window: Window
) {
  private var location = window.location.toComposeOffset()
  private var pointStart = MouseInfo.getPointerInfo().location.toComposeOffset()

  private val dragListener = object : MouseMotionAdapter() {
    override fun mouseDragged(event: MouseEvent) {
      drag()
    }
  }

  /**
   * Release detaches both listeners, so one register call covers exactly one drag gesture.
   */
  private val removeListener = object : MouseAdapter() {
    override fun mouseReleased(event: MouseEvent) {
      window.removeMouseMotionListener(dragListener)
      window.removeMouseListener(this)
    }
  }

  /**
   * Re-reads the window and pointer positions so each drag is measured from this press, not from
   * when the handler was built.
   */
  fun register() {
    location = window.location.toComposeOffset()
    pointStart = MouseInfo.getPointerInfo().location.toComposeOffset()

    window.addMouseListener(removeListener)
    window.addMouseMotionListener(dragListener)
  }

  /**
   * Moves the [window] by the pointer's offset from where the drag started.
   */
  private fun drag() {
    val point = MouseInfo.getPointerInfo().location.toComposeOffset()
    // If the pointer moves from (100,100) to (130,90), a window at (50,50) moves to (80,40).
    val offset = IntOffset(point.x - pointStart.x, point.y - pointStart.y)
    val newLocation = IntOffset(location.x + offset.x, location.y + offset.y)
    window.setLocation(newLocation.x, newLocation.y)
  }

  private fun Point.toComposeOffset(): IntOffset = IntOffset(x, y)
}
