/*
 * Horizontal extent of one tab in Dp, with the right edge derived as left plus width.
 */
package com.jetbrains.toolbox.ui.layout.components

import androidx.compose.ui.unit.Dp

internal class TabStripTabPosition(val left: Dp, val width: Dp) {
  val right: Dp get() = left + width
}
