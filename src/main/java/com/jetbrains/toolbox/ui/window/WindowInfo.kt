package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowExceptionHandler
import com.jetbrains.WindowDecorations

enum class WindowType { WINDOW, DIALOG }

/**
 * Lets a window grow to fit its content in the given directions.
 */
enum class WindowGrowPolicy(val growsHorizontal: Boolean, val growsVertical: Boolean) {
  Horizontal(true, false),
  Vertical(false, true),
  Both(true, true),
}

/**
 * What a window was opened with; kept on its WindowEntity for the composition that draws it.
 * Only windows, not dialogs, ask for a dock icon.
 */
internal class WindowInfo(
  val type: WindowType,
  val growPolicy: WindowGrowPolicy?,
  val anchor: Alignment,
  val minSize: DpSize,
  val title: String,
  val undecorated: Boolean,
  val resizable: Boolean,
  val alwaysOnTop: Boolean,
  val closeOnFocusLost: Boolean,
  val customTitleBar: WindowDecorations.CustomTitleBar?,
  val exceptionHandler: WindowExceptionHandler?,
  val showDockIcon: Boolean = type == WindowType.WINDOW,
)
