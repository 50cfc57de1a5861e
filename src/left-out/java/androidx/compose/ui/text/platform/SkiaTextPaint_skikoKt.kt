/*
 * Configures a Paint for drawing text from an optional brush and an optional draw style:
 * applyBrush sets the colour or shader plus alpha, and applyDrawStyle switches between fill and
 * stroke and copies the stroke settings.
 */
package androidx.compose.ui.text.platform

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.isSpecified

internal actual fun Paint.applyBrush(brush: Brush?, size: Size, alpha: Float) {
    when {
        // Alpha NaN becomes 1 and other values are clamped to 0..1, so 1.5 becomes 1. A SolidColor
        // with an unspecified colour, or any other unmatched case, leaves the paint untouched.
        brush is SolidColor && brush.value.isSpecified -> {
            brush.applyTo(size, this, if (alpha.isNaN()) 1f else alpha.coerceIn(0f, 1f))
        }
        // A shader needs a known size, so an unspecified size leaves the paint as it was.
        brush is ShaderBrush && size.isSpecified -> {
            brush.applyTo(size, this, if (alpha.isNaN()) 1f else alpha.coerceIn(0f, 1f))
        }
        brush == null -> shader = null
    }
}

internal actual fun Paint.applyDrawStyle(drawStyle: DrawStyle?) {
    if (drawStyle == null || drawStyle == Fill) {
        style = PaintingStyle.Fill
    } else if (drawStyle is Stroke) {
        style = PaintingStyle.Stroke
        strokeWidth = drawStyle.width
        strokeMiterLimit = drawStyle.miter
        strokeJoin = drawStyle.join
        strokeCap = drawStyle.cap
        pathEffect = drawStyle.pathEffect
    }
}
