/*
 * Holds three fixed theme colors, start, middle and end, each built from a pair of colors.
 */
package com.jetbrains.toolbox.ai.chat.ui.spotlight

import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.ThemeColor

data object QuickAccessColors {
  val start: ThemeColor = ThemeColor(Color(0xFFE1C6F2), Color(0xFF3D224E))

  val middle: ThemeColor = ThemeColor(Color(0xFFD3D3EE), Color(0xFF1D1832))

  val end: ThemeColor = ThemeColor(Color(0xFFD5DFF7), Color(0xFF17212D))
}
