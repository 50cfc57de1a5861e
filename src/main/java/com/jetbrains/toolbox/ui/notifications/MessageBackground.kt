package com.jetbrains.toolbox.ui.notifications

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import com.jetbrains.toolbox.ui.components.gateway.LocalIslandColor

/**
 * colorProvider is composable, so a background can read composition locals such as the island
 * color when it is drawn.
 */
sealed class MessageBackground(val colorProvider: @Composable () -> Color) {
  /** Solid opaque fill. */
  class Fill(colorProvider: @Composable () -> Color) : MessageBackground(colorProvider)

  /** Semi-transparent fill, blended over [blendColor] by [mixedColor]. */
  class Blur(private val color: Color, private val blendColor: Color) :
    MessageBackground({ color }) {
    // colorProvider returns the unblended color; only this function yields the color composited
    // over blendColor.
    @Composable
    fun mixedColor(): Color = color.compositeOver(blendColor)
  }

  /** Fill with the current island color. */
  object DefaultFill : MessageBackground({ LocalIslandColor.current.current })
}
