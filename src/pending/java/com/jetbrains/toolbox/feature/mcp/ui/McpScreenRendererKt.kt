@file:JvmName("McpScreenRendererKt")

package com.jetbrains.toolbox.feature.mcp.ui

import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.Color
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor

/**
 * Gradient colours for the six background positions; each ThemeColor pairs a light and a dark
 * variant.
 */
internal val backgroundColors: BackgroundColors = BackgroundColors(
  topLeft = ThemeColor(light = Color("#FAD8AB"), dark = Color("#482A2A")),
  topMiddle = ThemeColor(light = Color("#F9CDCD"), dark = Color("#421F1F")),
  topRight = ThemeColor(light = Color("#FC7C78"), dark = Color("#6A4631")),
  bottomLeft = ThemeColor(light = Color("#F6A8A6"), dark = Color("#412932")),
  bottomMiddle = ThemeColor(light = Color("#FBCAAA"), dark = Color("#37222F")),
  bottomRight = ThemeColor(light = Color("#F9D997"), dark = Color("#4D2237")),
)
