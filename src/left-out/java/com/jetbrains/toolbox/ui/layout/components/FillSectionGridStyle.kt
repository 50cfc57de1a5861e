package com.jetbrains.toolbox.ui.layout.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp

/**
 * Styling and layout constraints for a fill-section grid.
 *
 * @property maxColumnCount Maximum number of columns allowed in the grid.
 * @property minCardSize Minimum size of a single grid item.
 * @property spacing Gap between grid items.
 * @property contentPadding Padding applied to the grid's content.
 */
data class FillSectionGridStyle(
    val maxColumnCount: Int,
    val minCardSize: Dp,
    val spacing: Dp,
    val contentPadding: PaddingValues
)
