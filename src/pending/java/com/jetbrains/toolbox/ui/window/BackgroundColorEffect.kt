package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.graphics.Color
import com.jetbrains.app.desktop.compose.WindowDescriptor
import kotlinx.coroutines.CoroutineScope

private class BackgroundColorEffect(
  private val windowInfo: WindowInfo, private val descriptor: WindowDescriptor, private val backgroundColor: Color
) {

  suspend operator fun invoke(scope: CoroutineScope) {
    // Undecorated windows keep their existing background; decorated ones get the color converted
    // to AWT.
    if (!windowInfo.undecorated) {
      descriptor.window.background = backgroundColor.toAwtColor()
    }
  }
}
