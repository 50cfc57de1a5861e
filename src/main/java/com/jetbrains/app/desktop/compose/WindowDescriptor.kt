/*
 * Describes a desktop window to Compose content: its AWT window, visibility, position, size, focus
 * and close(). LocalWindowDescriptor throws unless a descriptor is provided.
 */
package com.jetbrains.app.desktop.compose

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import java.awt.Window

interface WindowDescriptor : WindowScope {
  var isVisible: Boolean
  val position: WindowPosition
  val size: DpSize
  override val window: Window
  val isFocused: Boolean
  fun close()
}

val LocalWindowDescriptor = compositionLocalOf<WindowDescriptor> { error("No Window Descriptor provided") }
