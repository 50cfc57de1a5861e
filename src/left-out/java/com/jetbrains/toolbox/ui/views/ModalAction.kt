package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onLayoutRectChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.spatial.RelativeLayoutBounds
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.components.layout.views.viewFillSectionPadding
import com.jetbrains.toolbox.ui.components.Loader

/**
 * The loader appears only after the first bounds report. Until then the size is null and the fill
 * section draws nothing.
 */
@Composable
public fun ViewScope.ModalAction(message: String) {
    val density = LocalDensity.current
    // Start and end padding depend on layout direction, so the callback is rebuilt whenever the
    // direction or the density changes.
    val layoutDirection = LocalLayoutDirection.current
    //space taken by the content in the section.fill
    var fillSectionContentSize by remember { mutableStateOf<DpSize?>(null) }
    //we want the content dimensions right before it's being drawn in the section.fill
    val onRectChanged = remember(density, layoutDirection) {
        { layoutBounds: RelativeLayoutBounds ->
            fillSectionContentSize = getFillSectionContentSize(layoutBounds, density, layoutDirection)
        }
    }
    // Zero throttle and zero debounce deliver every bounds change at once, so the inner box
    // follows resizes without delay.
    section.fill(modifier = Modifier.onLayoutRectChanged(0, 0, onRectChanged)) {
        //the idea here is to use the section.fill to take the space it needs and then start rendering a custom content
        fillSectionContentSize?.let { fillSectionContentSize ->
            Box(modifier = Modifier.size(fillSectionContentSize), contentAlignment = Alignment.Center) {
                Loader { Text(message) }
            }
        }
    }
}

/**
 * Converts pixel bounds to dp and removes the section padding. For example, 400px wide at density
 * 2 is 200dp, and with 16dp start and end padding that leaves 168dp.
 */
private fun getFillSectionContentSize(
    layoutBounds: RelativeLayoutBounds,
    density: Density,
    layoutDirection: LayoutDirection
): DpSize {
    // We need to subtract the padding from the received layout bounds
    // inorder to figure out the exact padded size
    val width: Dp =
        with(density) { layoutBounds.width.toDp() } - (viewFillSectionPadding.calculateStartPadding(layoutDirection) + viewFillSectionPadding.calculateEndPadding(
            layoutDirection
        ))

    val height: Dp =
        with(density) { layoutBounds.height.toDp() } - (viewFillSectionPadding.calculateTopPadding() + viewFillSectionPadding.calculateBottomPadding())

    return DpSize(width = width, height = height)
}
