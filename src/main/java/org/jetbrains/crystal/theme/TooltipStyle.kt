/*
 * Holds a tooltip's colors, shape, size bounds, placement and delay; borderColor is nullable, and
 * the default style sets minHeight to Dp.Unspecified.
 */
package org.jetbrains.crystal.theme

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp

data class TooltipStyle(
    val backgroundColor: ThemeColor,
    val contentColor: ThemeColor,
    val borderColor: ThemeColor?,
    val cornerRadius: Dp,
    val paddingValues: PaddingValues,
    val maxWidth: Dp,
    val minHeight: Dp,
    val placement: TooltipPlacement,
    val delayMillis: Int,
)
