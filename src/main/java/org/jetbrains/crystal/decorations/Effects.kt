/*
 * Supplies dialog text styles and three drawing modifiers: a horizontal fading edge, a blurred
 * drop shadow and a content blur. The fading edge renders into an offscreen layer, so its DstIn
 * gradients mask only this element's own pixels. The shadow draws a blurred rounded rectangle
 * behind the content through the Skia paint underneath Compose's Paint. The blur sets a render
 * effect on the graphics layer. The modifiers share no state, and each converts its Dp values to
 * pixels at draw time.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.material.Typography
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter

/** The text of a dialog's body. */
val Typography.dialogText: TextStyle get() = body1

/** A dialog's title. */
val Typography.dialogTitle: TextStyle get() = h4.copy(fontWeight = FontWeight.Bold)

/**
 * Fades the content out over [startWidth] at its start and [endWidth] at its end, when [enabled]
 * (for a row that scrolls past its edges).
 */
fun Modifier.horizontalFadingEdge(startWidth: Dp, endWidth: Dp, enabled: Boolean = true): Modifier =
    if (!enabled) this else graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // The content must be drawn first. DstIn keeps the pixels already drawn and scales
            // them by the gradient's alpha, so the gradients can only mask what is already there.
            drawContent()
            val start = startWidth.toPx()
            val end = endWidth.toPx()
            // A zero width skips its gradient and leaves that edge opaque. Example: startWidth
            // 16dp at density 2 gives start = 32px, so alpha rises from 0 at x = 0 to full at x =
            // 32.
            if (start > 0f) {
                drawRect(
                    Brush.horizontalGradient(listOf(Color.Transparent, Color.Black), startX = 0f, endX = start),
                    size = Size(start, size.height),
                    blendMode = BlendMode.DstIn,
                )
            }
            if (end > 0f) {
                // The end gradient is anchored at size.width - end. With a width of 300px and end
                // = 40px it covers x = 260 to 300 and fades from opaque to transparent.
                drawRect(
                    Brush.horizontalGradient(listOf(Color.Black, Color.Transparent), startX = size.width - end, endX = size.width),
                    topLeft = Offset(size.width - end, 0f),
                    size = Size(end, size.height),
                    blendMode = BlendMode.DstIn,
                )
            }
        }

/**
 * A shadow of [color] behind the element, blurred by [blurRadius] and moved by the offsets.
 */
fun Modifier.outsideShadow(
    blurRadius: Dp,
    color: Color,
    offsetX: Dp = 0.dp,
    offsetY: Dp = 0.dp,
    cornerRadius: Dp = 0.dp,
): Modifier = drawBehind {
    drawIntoCanvas { canvas ->
        val paint = Paint()
        paint.skiaPaint.apply {
            this.color = color.toArgb()
            // makeBlur takes a sigma, so half the radius in pixels is passed. For example,
            // blurRadius 8dp at density 1 gives sigma 4.
            maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, blurRadius.toPx() / 2)
        }
        val dx = offsetX.toPx()
        val dy = offsetY.toPx()
        val radius = cornerRadius.toPx()
        // The rectangle is the element's own bounds shifted by (dx, dy), so with no offsets the
        // blur spreads evenly past every side. The corner radius is the same on both axes.
        canvas.drawRoundRect(dx, dy, size.width + dx, size.height + dy, radius, radius, paint)
    }
}

/**
 * Blurs the element's content by [sigma].
 */
fun Modifier.blurContent(sigma: Dp): Modifier = graphicsLayer {
    val radius = sigma.toPx()
    // The same value is used on both axes. Decal tiling treats pixels outside the layer as
    // transparent, so the blurred edges fade out instead of smearing.
    renderEffect = BlurEffect(radius, radius, TileMode.Decal)
}
