/*
 * Defines a shape whose corner radius is half its width, giving a circle or a pill outline.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

val roundShape: Shape = object : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline.Rounded {
        val rect = size.toRect()
        // The radius comes from the width only. A 40x40 size gives a circle, while for a 100x40
        // size the 50 px radius is larger than half the height.
        val radius = size.width / 2
        return Outline.Rounded(RoundRect(rect, CornerRadius(radius, radius)))
    }

    override fun toString(): String {
        return "RoundShape"
    }
}
