package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowScope
import com.jetbrains.toolbox.desktop.window.isCustomDecorationsSupported
import com.jetbrains.toolbox.desktop.window.setCustomDecorations
import com.jetbrains.toolbox.desktop.window.setRoundedCorners
import java.awt.Window
import kotlinx.coroutines.CoroutineScope

private class DecorationsEffect(
  private val windowInfo: WindowInfo,
  private val thisContainer: WindowScope,
  private val decorationsAppliedDelegate: MutableState<Boolean>,
) {

  suspend operator fun invoke(scope: CoroutineScope, window: Window, undecorated: Boolean, isMinimized: Boolean) {
    // Decorations are applied only once, after the window is first shown un-minimized
    if (!isMinimized && !decorationsAppliedDelegate.value) {
      // Set before applying, so later calls do nothing even if no branch applies or customTitleBar
      // is null.
      decorationsAppliedDelegate.value = true
      // Undecorated windows get rounded corners instead of a custom title bar.
      if (windowInfo.undecorated) {
        setRoundedCorners(thisContainer.window)
      } else if (isCustomDecorationsSupported()) {
        // With no customTitleBar, no custom decorations are set.
        windowInfo.customTitleBar?.let {
          setCustomDecorations(thisContainer.window, it)
        }
      }
    }
  }
}
