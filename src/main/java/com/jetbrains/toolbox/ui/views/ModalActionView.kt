/*
 * Renders a modal action screen that shows its message with a loader, centered inside the view's
 * fill section. The fill section reports its layout bounds whenever they change. The helper
 * converts those bounds from pixels to dp and subtracts the fill section padding. The result is
 * kept in remembered state that sizes a centered box. Until the first bounds arrive the state is
 * null, so nothing is drawn inside the section.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.unit.DpSize
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.components.Loader
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.ui.components.layout.views.viewFillSectionPadding

class ModalActionView : UiRenderer<Screen.ModalAction> {
    @Composable
    override fun render(data: Screen.ModalAction) {
        View(data) {
            val density = LocalDensity.current
            val layoutDirection = LocalLayoutDirection.current

            // Starts as null and is set only by the layout callback; each new size recomposes the
            // fill content.
            var fillSectionContentSize by remember { mutableStateOf<DpSize?>(null) }

            // Keyed on density and layout direction because the lambda captures both, so it is
            // rebuilt when either changes.
            val onBoundsChanged = remember(density, layoutDirection) {
                { relativeLayoutBounds: RelativeLayoutBounds ->
                    fillSectionContentSize =
                        getFillSectionContentSize(relativeLayoutBounds, density, layoutDirection)
                }
            }

            // No throttling and no debouncing of layout changes.
            section.fill(modifier = Modifier.onLayoutRectChanged(0, 0, onBoundsChanged)) {
                // Here we know how much space is available inside the fill section.
                fillSectionContentSize?.let { availableSize ->
                    // We can lay out our custom content centered inside the fill section.
                    Box(
                        modifier = Modifier.size(availableSize),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Being able to call this is the reward for using the fill section :)
                        // When this composable is rendered, the `fillSectionContentSize` is always non-null.
                        textArea {
                            Loader {
                                Text(data.message)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Example: bounds 300 px wide at density 2 become 150 dp, and the fill section's start and end
 * padding are then subtracted from that.
 */
internal fun getFillSectionContentSize(
    relativeLayoutBounds: RelativeLayoutBounds,
    density: Density,
    layoutDirection: LayoutDirection,
): DpSize {
    // Start and end padding depend on the layout direction; top and bottom padding below do not.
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
