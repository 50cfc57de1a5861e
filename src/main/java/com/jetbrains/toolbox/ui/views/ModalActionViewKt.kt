@file:JvmName("ModalActionViewKt")

package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.ui.spatial.RelativeLayoutBounds
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.ui.components.layout.views.viewFillSectionPadding

/**
 * Turns the measured fill section bounds from pixels into Dp, minus viewFillSectionPadding on each
 * axis. For example, 400px wide at density 2 is 200dp, and 16dp start plus 16dp end padding leaves
 * 168dp. Nothing clamps the result at zero.
 */
internal fun getFillSectionContentSize(
    relativeLayoutBounds: RelativeLayoutBounds,
    density: Density,
    layoutDirection: LayoutDirection,
): DpSize {
    val availableWidth = with(density) { relativeLayoutBounds.width.toDp() } -
            (viewFillSectionPadding.calculateStartPadding(layoutDirection) +
                    viewFillSectionPadding.calculateEndPadding(layoutDirection))
    val availableHeight = with(density) { relativeLayoutBounds.height.toDp() } -
            (viewFillSectionPadding.calculateTopPadding() +
                    viewFillSectionPadding.calculateBottomPadding())
    return DpSize(
        width = availableWidth,
        height = availableHeight,
    )
}
