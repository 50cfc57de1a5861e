/*
 * Default padding, gap and island shape that the page chrome composables use when callers pass
 * none.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.islandShape

internal object PageChromeDefaults {
  val contentPadding: PaddingValues = PaddingValues(3.unit)
  val contentGap: Dp = 2.unit
  val shape: RoundedCornerShape = islandShape
}
