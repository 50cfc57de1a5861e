/*
 * Describes a 16 by 16 outline icon with two stroked parts: a rounded rectangle in the upper area
 * and a short, thin rounded bar below it. Both paths use a transparent fill, so only their strokes
 * draw. The getter creates the vector once, on first read, keeps it in the private field and
 * returns that stored instance from then on.
 */
package icons.gateway

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import icons.Gateway

/**
 * Stays null until Gateway.Local is first read.
 */
private var _local: ImageVector? = null

public val Gateway.Local: ImageVector
    get() {
        if (_local != null) return _local!!
        _local =
            ImageVector.Builder(
                    name = "Local",
                    defaultWidth = 16.0.dp,
                    defaultHeight = 16.0.dp,
                    viewportWidth = 16.0f,
                    viewportHeight = 16.0f,
                )
                .apply {
                    // The rectangle spans x 2.5 to 13.5 and y 3.5 to 11.5. Each corner is a
                    // quarter-circle arc of radius 1.5, traced clockwise on screen; for example,
                    // (12, 3.5) to (13.5, 5) moves 1.5 on both axes.
                    path(fill = SolidColor(Color(0x00000000)), stroke = SolidColor(Color(0xFFD6D7D8)), strokeLineWidth = 1.0f) {
                        moveTo(4.0f, 3.5f)
                        lineTo(12.0f, 3.5f)
                        arcTo(1.5f, 1.5f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 13.5f, 5.0f)
                        lineTo(13.5f, 10.0f)
                        arcTo(1.5f, 1.5f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 12.0f, 11.5f)
                        lineTo(4.0f, 11.5f)
                        arcTo(1.5f, 1.5f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 2.5f, 10.0f)
                        lineTo(2.5f, 5.0f)
                        arcTo(1.5f, 1.5f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 4.0f, 3.5f)
                        close()
                    }
                    // The bar uses half the main stroke width. Its outline spans x 4.25 to 11.75
                    // and y 13.25 to 13.75. At each end, two 0.25-radius arcs join into a half
                    // circle, since 0.25 is half the 0.5 height.
                    path(fill = SolidColor(Color(0x00000000)), stroke = SolidColor(Color(0xFFD6D7D8)), strokeLineWidth = 0.5f) {
                        moveTo(4.5f, 13.25f)
                        lineTo(11.5f, 13.25f)
                        arcTo(0.25f, 0.25f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 11.75f, 13.5f)
                        lineTo(11.75f, 13.5f)
                        arcTo(0.25f, 0.25f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 11.5f, 13.75f)
                        lineTo(4.5f, 13.75f)
                        arcTo(0.25f, 0.25f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 4.25f, 13.5f)
                        lineTo(4.25f, 13.5f)
                        arcTo(0.25f, 0.25f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 4.5f, 13.25f)
                        close()
                    }
                }
                .build()
        return _local!!
    }
