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
  left = ThemeColor(light = Color("#FAD8AB"), dark = Color("#482A2A")),
  topLarge = ThemeColor(light = Color("#F9CDCD"), dark = Color("#421F1F")),
  topSmall = ThemeColor(light = Color("#FC7C78"), dark = Color("#6A4631")),
  bottom = ThemeColor(light = Color("#F6A8A6"), dark = Color("#412932")),
  rightLarge = ThemeColor(light = Color("#FBCAAA"), dark = Color("#37222F")),
  rightSmall = ThemeColor(light = Color("#F9D997"), dark = Color("#4D2237")),
)
