// Stand-in for the window decorations extension of the JetBrains Runtime: custom title bars drawn by
// the application. Never available here (JBR.getWindowDecorations() gives null).
package com.jetbrains

import java.awt.Frame

interface WindowDecorations {
  fun setCustomTitleBar(frame: Frame, titleBar: CustomTitleBar?)

  fun createCustomTitleBar(): CustomTitleBar

  interface CustomTitleBar {
    fun getHeight(): Float

    fun setHeight(height: Float)
  }
}
