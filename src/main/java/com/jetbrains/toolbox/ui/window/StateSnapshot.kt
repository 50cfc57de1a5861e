package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition

/**
 * Snapshot of a window's state.
 * @property position the position of the window
 * @property size the width and height of the window
 * @property placement the placement of the window
 * @property isMinimized whether the window is minimized
 */
internal data class StateSnapshot(
  val position: WindowPosition,
  val size: DpSize,
  val placement: WindowPlacement,
  val isMinimized: Boolean,
)
