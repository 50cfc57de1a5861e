/*
 * Draws a stroked outline of a shape around an element after its content is drawn. The outline is
 * pushed outward by a gap on every side, so it surrounds the element rather than covering it.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit

fun Modifier.outline(
    color: Color,
    shape: Shape = RoundedCornerShape(0.5.unit),
    outlineWidth: Dp = 1.dp,
    outlineGap: Dp = 2.dp
): Modifier = drawWithContent {
    drawContent()

    val outlineGapPx = outlineGap.toPx()

    // Moving the origin up and left by the gap and growing the size by twice the gap centers the
    // outline on the element. For example, a 100x40 px element with a 4 px gap gets a 108x48
    // outline that starts at (-4, -4).
    translate(-outlineGapPx, -outlineGapPx) {
        val finalOutlineWidth = size.width + outlineGapPx * 2
        val finalOutlineHeight = size.height + outlineGapPx * 2

        val outlineStrokeWidthPx = outlineWidth.toPx()

        // The stroke is centered on the edge of the shape, so half of outlineWidth falls inside
        // the gap.
        drawOutline(
            outline = shape.createOutline(
                Size(
                    finalOutlineWidth,
                    finalOutlineHeight
                ), layoutDirection, this@drawWithContent
            ),
            color = color,
            style = Stroke(outlineStrokeWidthPx)
        )
    }
}
