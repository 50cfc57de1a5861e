package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.WindowState
import com.jetbrains.app.desktop.compose.LocalWindowHeaderContentManager

/**
 * Draws the header content a screen installed (ProvideMainWindowHeader) in a row above the window
 * content. Undecorated windows have no header.
 */
@Composable
internal fun WindowHeader(undecorated: Boolean) {
  val headerContentManager = LocalWindowHeaderContentManager.current
  if (!undecorated && headerContentManager.hasAnyContent) {
    Box(Modifier.fillMaxWidth().height(APP_FULL_WIDE_WINDOW_HEADER_DEFAULT_HEIGHT), contentAlignment = Alignment.CenterStart) {
      headerContentManager.content()
    }
  }
}

/**
 * Sizes a growing window to its measured content, keeping the [anchor] edge in place. Content is
 * measured under the scaled density, so its size is multiplied by [scale] to get the window size.
 */
internal fun resizeWindow(density: Density, windowState: WindowState, coordinates: LayoutCoordinates, anchor: Alignment, scale: Float) {
  val contentSize = with(density) { coordinates.size.toDpSize() } * scale
  if (contentSize != windowState.size) {
    windowState.updateRect(WindowRect(windowState.position, windowState.size).updateSize(contentSize, anchor))
  }
}
