/*
 * Centers a popup in the window, ignoring anchor bounds and layout direction.
 */
package org.jetbrains.crystal

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.center
import androidx.compose.ui.window.PopupPositionProvider

internal object DialogPositionProvider : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        val parentCenter = windowSize.center
        val dialogCenter = popupContentSize.center

        // IntSize.center halves with integer division; e.g. window 800x600 and popup 200x100 give
        // (300, 250). A popup bigger than the window gets negative offsets.
        return IntOffset(
            parentCenter.x - dialogCenter.x,
            parentCenter.y - dialogCenter.y
        )
    }
}
