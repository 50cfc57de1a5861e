/*
 * Compose Shape that outlines a triangle filling the given size and pointing as ArrowDirection
 * says; createOutline turns three corner points into a Path and wraps it as a generic outline.
 */
package org.jetbrains.crystal

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class ArrowShape(private val direction: ArrowDirection) : Shape {
    private fun getPathPoints(size: Size): List<Pair<Float, Float>> =
        when (direction) {
            // For a 10x20 size: (0,0), (10,10), (0,20), so the tip sits mid-height on the right
            // edge.
            ArrowDirection.ToRight -> listOf(
                0f to 0f,
                size.width to size.height / 2,
                0f to size.height
            )

            // For a 10x20 size: (0,0), (5,20), (10,0), so the tip sits at the bottom centre.
            ArrowDirection.ToBottom -> listOf(
                0f to 0f,
                size.width / 2 to size.height,
                size.width to 0f
            )
        }

    /**
     * layoutDirection and density are unused, so the arrow is not mirrored for right-to-left
     * layouts.
     */
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val pathPoints = getPathPoints(size)
        val path = Path().apply {
            pathPoints.forEachIndexed { index, point ->
                if (index == 0) {
                    moveTo(point.first, point.second)
                } else {
                    lineTo(point.first, point.second)
                }
            }
        }

        return Outline.Generic(path)
    }
}
