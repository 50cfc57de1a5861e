package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.desktop.window.isCustomDecorationsSupported
import com.jetbrains.toolbox.desktop.window.setCustomDecorations
import com.jetbrains.toolbox.desktop.window.setRoundedCorners
import java.awt.Window

// The caller applies decorations only once, after the window is first shown un-minimized
internal fun applyCustomDecorations(windowInfo: WindowInfo, window: Window) {
      // Undecorated windows get rounded corners instead of a custom title bar.
      if (windowInfo.undecorated) {
        setRoundedCorners(window)
      } else if (isCustomDecorationsSupported()) {
        // With no customTitleBar, no custom decorations are set.
        windowInfo.customTitleBar?.let {
          setCustomDecorations(window, it)
        }
      }
}
