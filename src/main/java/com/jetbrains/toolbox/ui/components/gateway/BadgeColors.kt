/*
 * Holds the badge colors as ThemeColor values, split into Content colors for text and Background
 * colors for fills, to be passed into Badge's color parameters.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Theme-aware badge-related colors
 */
object BadgeColors {

  object Content {
    val Green = ThemeColor(Color(0xFF1E6B33), Color(0xFFD4FAD7))
    val White = ThemeColor(Color.White)
  }

  object Background {
    val Green =
        ThemeColor(Color(0xFFC5E5CC), Color(0xFF436946))
    val Pink = ThemeColor(Color(0xFFEA368A))
  }
}
