/*
 * Copies the configured minimum size onto the AWT window.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.WindowScope
import java.awt.Dimension
import kotlinx.coroutines.CoroutineScope

private class ApplyMinimumSizeEffect(private val windowInfo: WindowInfo, private val thisContainer: WindowScope) {

  suspend operator fun invoke(scope: CoroutineScope) {
    val minimumWindowSize: Dimension? = windowInfo.minSize.toDimension()
    // Skips a null size, and skips the write when the window already has that minimum.
    if (minimumWindowSize != null && minimumWindowSize != thisContainer.window.minimumSize) {
      thisContainer.window.minimumSize = minimumWindowSize
    }
  }
}
