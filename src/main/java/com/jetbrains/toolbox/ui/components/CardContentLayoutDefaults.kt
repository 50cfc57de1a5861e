/*
 * Fixed card content spacing in the app's unit measure; only the padding is public, while the gap
 * and icon sizes stay private to this object.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import com.jetbrains.app.desktop.compose.unit

object CardContentLayoutDefaults {
  val Padding = PaddingValues(
    start = 1.75.unit,
    top = 1.75.unit,
    end = 1.unit,
    bottom = 2.25.unit
  )

  private val LayoutGap = 1.unit
  private val ContentGap = 1.unit

  private val IconSize = 4.unit
  private val IconPadding = 0.5.unit
}
