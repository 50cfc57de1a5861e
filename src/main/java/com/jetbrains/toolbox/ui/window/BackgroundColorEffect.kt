package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.graphics.Color
import com.jetbrains.app.desktop.compose.WindowDescriptor

internal fun applyWindowBackground(descriptor: WindowDescriptor, windowInfo: WindowInfo, backgroundColor: Color) {
    // Undecorated windows keep their existing background; decorated ones get the color converted
    // to AWT.
    if (!windowInfo.undecorated) {
      descriptor.window.background = backgroundColor.toAwtColor()
    }
}

/**
 * Paints the AWT window with the theme background before it is hidden, so a decorated window
 * does not flash the default colour while it closes.
 */
internal fun windowBackgroundFlashingOnCloseFixHack(window: java.awt.Window, undecorated: Boolean, backgroundColor: Color) {
    if (!undecorated) {
      window.background = backgroundColor.toAwtColor()
    }
}
