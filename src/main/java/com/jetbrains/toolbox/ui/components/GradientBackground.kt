/*
 * A background that draws gradient spots from its colors and gives their default color as the
 * window background.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.window.defaultBackground

data class GradientBackground(private val colors: BackgroundColors) : Background {
  @Composable
  override fun render(modifier: Modifier) = RenderGradientSpots(colors, modifier)

  @Composable
  override fun windowBackground(): Color = colors.defaultBackground.current
}
