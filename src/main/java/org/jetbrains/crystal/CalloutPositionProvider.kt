/*
 * Places a callout popup beside its anchor as a PopupPositionProvider. calculatePosition first
 * matches the anchor's alignment point with the same point on the popup. It then adds
 * calculateOuterOffset, which pushes the popup past the anchor edge on the callout side. That
 * offset can also slide the popup along the edge so the arrow sits near one end, and it adds a
 * fixed gap plus any caller offset. Every Dp value becomes pixels through the stored density.
 */
package org.jetbrains.crystal

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.PopupPositionProvider

internal class CalloutPositionProvider(
    private val calloutAlignment: CalloutAlignment,
    private val arrowAlignment: ArrowAlignment,
    private val density: Density,
    private val offset: DpOffset,
    private val arrowWidth: Dp = DefaultPaddedArrowWidth,
) : PopupPositionProvider {

    /**
     * Depends only on the popup size and the constructor values, not on the anchor or window.
     */
    fun calculateOuterOffset(calloutSize: IntSize): IntOffset {
        var outerOffset = IntOffset(0, 0)
        // Move the popup out of the anchor on the side given by the callout alignment
        outerOffset += if (calloutAlignment == CalloutAlignment.Top)
            IntOffset(0, -calloutSize.height) else if (calloutAlignment == CalloutAlignment.Start)
            IntOffset(-calloutSize.width, 0) else if (calloutAlignment == CalloutAlignment.End)
            IntOffset(calloutSize.width, 0) else
            IntOffset(0, calloutSize.height)

        if (arrowAlignment != ArrowAlignment.Center) {
            // Start gives +1, so the popup slides toward positive x or y. Any other non-center
            // value gives -1.
            val factor: Int = if (arrowAlignment == ArrowAlignment.Start) 1 else -1
            val centerOffset: IntOffset =
                if (calloutAlignment == CalloutAlignment.Top || calloutAlignment == CalloutAlignment.Bottom) {
                    // For a 200px wide popup and a 20px arrow: 100 - 10 = 90, so a Start arrow
                    // shifts the popup 90px right. Both halves use integer division, which
                    // truncates.
                    IntOffset(
                        x = factor * (calloutSize.width / 2 - with(density) { (arrowWidth).roundToPx() } / 2),
                        y = 0
                    )
                } else {
                    IntOffset(
                        x = 0,
                        y = factor * (calloutSize.height / 2 - with(density) { (arrowWidth).roundToPx() } / 2)
                    )
                }

            outerOffset += centerOffset
        }

        // A fixed gap of DefaultOffset in the direction away from the anchor. Bottom and any
        // unlisted alignment take the last branch.
        var mandatoryOffset: DpOffset = if (calloutAlignment == CalloutAlignment.Top)
            DpOffset(0.dp, -1 * DefaultOffset) else if (calloutAlignment == CalloutAlignment.Start)
            DpOffset(-1 * DefaultOffset, 0.dp) else if (calloutAlignment == CalloutAlignment.End)
            DpOffset(DefaultOffset, 0.dp) else
            DpOffset(0.dp, DefaultOffset)

        // An unspecified offset is skipped, so it never enters the sum.
        if (offset != DpOffset.Unspecified && offset != DpOffset.Zero) {
            mandatoryOffset = DpOffset(mandatoryOffset.x + offset.x, mandatoryOffset.y + offset.y)
        }

        if (mandatoryOffset != DpOffset.Zero) {
            outerOffset += IntOffset(
                with(density) { (mandatoryOffset.x).roundToPx() },
                with(density) { (mandatoryOffset.y).roundToPx() }
            )
        }

        return outerOffset
    }

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {


        var popupPosition = IntOffset(0, 0)

        // Aligning a zero-size box inside the anchor size gives the alignment point relative to
        // the anchor's top-left. For a bottom-center alignment on a 100×40 anchor this is (50,
        // 40).
        val parentAlignmentPoint = calloutAlignment.alignment.align(
            IntSize.Zero,
            IntSize(anchorBounds.width, anchorBounds.height),
            layoutDirection
        )

        val relativePopupPos = calloutAlignment.alignment.align(
            IntSize.Zero,
            IntSize(popupContentSize.width, popupContentSize.height),
            layoutDirection
        )

        popupPosition += IntOffset(anchorBounds.left, anchorBounds.top)
        popupPosition += parentAlignmentPoint
        // Subtracting the popup's own alignment point lands that point on the anchor's point. For
        // Bottom, the popup's bottom-center then sits on the anchor's bottom-center, and the outer
        // offset moves it down by its height.
        popupPosition -= IntOffset(relativePopupPos.x, relativePopupPos.y)

        popupPosition += calculateOuterOffset(popupContentSize)

        return popupPosition
    }
}
