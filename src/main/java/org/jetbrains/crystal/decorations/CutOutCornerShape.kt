package org.jetbrains.crystal.decorations

import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.LayoutDirection

/**
 *
 * A [Shape] with one of the corners cut out.
 *
 * @param cutOutRadius radius of the circle that is used for cutting out the corner
 * @param cutOutOffset offset from the specified corner.
 * Positive [cutOutOffset.x][DpOffset.x] corresponds to a shift to the right side
 * of the component which facilitates shifting the cut area outside the shape
 * and negative, to the left, inside the shape.
 * Positive [cutOutOffset.y][DpOffset.y] corresponds to a shift to the bottom
 * of the component which facilitates shifting the cut area outside the shape
 * and negative, to the top, inside the shape.
 * @param corner one of [Alignment] interpreted as a corner to cut out
 * (only [Alignment.BottomEnd] is currently supported)
 *
 * */
class CutOutCornerShape private constructor(
    private val cutOutRadius: Dp,
    private val cutOutOffset: DpOffset,
    val corner: Alignment
) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // The rectangle starts at the origin without moveTo, because a new Path starts at (0, 0).
        val path = Path()
        path.lineTo(size.width, 0f)
        path.lineTo(size.width, size.height)
        path.lineTo(0f, size.height)
        path.lineTo(0f, 0f)

        val cutOutRadiusPx =
            with(density) { cutOutRadius.toPx() }

        val cutOutDiameterPx = cutOutRadiusPx * 2

        val cutOutCenter =
            DpOffset(cutOutRadius, cutOutRadius)

        // The circle's bounding box is shifted by one radius, so zero cutOutOffset centers the
        // circle exactly on the chosen corner.
        val finalOffset = DpOffset(
            x = cutOutCenter.x.plus(cutOutOffset.x),
            y = cutOutCenter.y.plus(cutOutOffset.y)
        )

        val cutOutOffsetPx = Offset(
            with(density) { finalOffset.x.toPx() },
            with(density) { finalOffset.y.toPx() }
        )

        // In Rtl, start and end swap, so BottomEnd is drawn at the bottom-left. A non-corner
        // alignment throws here in Rtl, or below in Ltr.
        val normalizedCorner = when (layoutDirection) {
            LayoutDirection.Ltr -> corner
            LayoutDirection.Rtl -> when (corner) {
                Alignment.TopStart -> Alignment.TopEnd
                Alignment.BottomStart -> Alignment.BottomEnd
                Alignment.TopEnd -> Alignment.TopStart
                Alignment.BottomEnd -> Alignment.BottomStart
                else -> throw IllegalArgumentException()
            }
        }

        // The top-left of the circle's bounding box. For BottomEnd with width 100px, radius 10px
        // and zero offset, x = 100 - 20 + 10 = 90, so the box spans 90 to 110 around the corner.
        val offset = when (normalizedCorner) {
            Alignment.TopStart -> Offset(
                x = -cutOutOffsetPx.x,
                y = -cutOutOffsetPx.y
            )
            Alignment.TopEnd -> Offset(
                x = size.width - cutOutDiameterPx + cutOutOffsetPx.x,
                y = -cutOutOffsetPx.y
            )
            Alignment.BottomStart -> Offset(
                x = -cutOutOffsetPx.x,
                y = size.height - cutOutDiameterPx + cutOutOffsetPx.y
            )
            Alignment.BottomEnd -> Offset(
                x = size.width - cutOutDiameterPx + cutOutOffsetPx.x,
                y = size.height - cutOutDiameterPx + cutOutOffsetPx.y
            )
            else -> throw IllegalArgumentException()
        }

        val rect = Rect(
            offset = offset,
            size = Size(cutOutDiameterPx, cutOutDiameterPx)
        )
        // The circle is added as its own subpath, so how it combines with the rectangle follows
        // the path's fill rule.
        path.addRoundRect(
            roundRect = RoundRect(
                rect = rect,
                radiusX = cutOutRadiusPx,
                radiusY = cutOutRadiusPx
            )
        )

        path.close()
        return Outline.Generic(path)
    }

    // TODO: support cut out for other corners
    companion object {
        /**
         * The constructor is private, so this is the only way to build the shape, and corner is
         * always BottomEnd.
         */
        fun BottomEnd(
            cutOutRadius: Dp,
            cutOutOffset: DpOffset
        ): CutOutCornerShape =
            CutOutCornerShape(cutOutRadius, cutOutOffset, Alignment.BottomEnd)
    }
}
