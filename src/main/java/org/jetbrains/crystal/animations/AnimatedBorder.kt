/*
 * Draws a glowing "snake" that circles the rounded-rectangle edge of any composable, on top of its
 * content. An infinite linear transition runs from 0 to 1, and each frame the draw lambda splits
 * the perimeter into four straight runs and four quarter arcs. It maps the animated fraction to a
 * distance along that loop and has buildSnakePath, with the line and arc helpers, trace a fixed
 * length of border from there into a Path. The path is drawn twice: first as a wider, translucent
 * stroke blurred in an offscreen layer, then as a thin stroke on top. Both strokes are cut into
 * short pieces whose colors are interpolated by distance, as chosen by AnimatedBorderStyle.
 */
package org.jetbrains.crystal.animations

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.ImageFilter

/**
 * Determines the visual style of an animated border.
 *
 * @property Symmetrical The glow effect is symmetrical around the center of the border.
 * @property Dynamic The glow effect is dynamic, following a continuous change in color along the border, the looping artifact is present, and the head of the snek has a tip
 */
enum class AnimatedBorderStyle {
    /**
     * In drawGradientPath both ends of the path get the end color and the midpoint is halfway
     * between the two colors, so the snake fades out at its tail and its head.
     */
    Symmetrical,
    /**
     * The path start gets the end color and the path end gets the start color, and only the last
     * piece has a round cap, so the leading end looks solid and tipped.
     */
    Dynamic
}


/**
 * animatedBorder reads this as the default for its style argument, so providing a value sets the
 * style for a whole subtree unless a call passes one explicitly.
 */
val localAnimatedBorderStyle: ProvidableCompositionLocal<AnimatedBorderStyle> =
    compositionLocalOf { AnimatedBorderStyle.Symmetrical }

/**
 * The glow layer strokes at this width plus half of SnakeGlowWidth, so 2dp + 6dp = 8dp, before the
 * blur spreads it further.
 */
private val SnakeStrokeWidth = 2.dp
private val SnakeGlowWidth = 12.dp

/**
 * A modifier that draws an animated “snake” border around a rounded rectangle.
 *
 * @param color Base color used for the snake and its glow (`CrystalPalette.Blues.primaryAccent` by default).
 * @param style Determines how the gradient is mapped along the path; see [AnimatedBorderStyle].
 * @param cornerRadius Radius (in `dp`) of the rectangle’s corners.
 * @param traverseDurationMillis Duration in milliseconds for the snake to complete one full lap.
 */
@Composable
fun Modifier.animatedBorder(
    cornerRadius: Dp,
    traverseDurationMillis: Int = 4000,
    color: ThemeColor = CrystalPalette.Blues.primaryAccent,
    style: AnimatedBorderStyle = localAnimatedBorderStyle.current,
) = composed {
    // Each element using the modifier gets its own remembered clock, so several borders are not
    // kept in phase.
    val infiniteTransition = rememberInfiniteTransition()
    // The State object, not its value, is a remember key below, and .value is read only inside the
    // draw lambda, so frames re-run drawing without rebuilding the lambda.
    val animatedFraction = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = traverseDurationMillis, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        )
    )

    // Read during composition so that the draw lambda captures a plain Color, and a change of
    // color rebuilds the lambda through the remember keys.
    val currentColor = color.current

    val drawBorder: ContentDrawScope.() -> Unit = remember(cornerRadius, animatedFraction, currentColor, style) {
        {
            // Content is drawn first, so the border always paints over it.
            drawContent()

            val width = size.width
            val height = size.height

            // Clamp corner radius to avoid overflow on very small sizes.
            val rClamped = min(cornerRadius.toPx(), min(width, height) / 2)
            // For a 200 by 100 box the snake covers 180 px of border, whatever its position.
            val snakeLength = max(width, height) * 0.9f

            // Straight lengths exclude both corners and are floored at zero. For 200 by 100 with
            // radius 16 this gives hLen 168, vLen 68, and arcLen, a quarter circumference, is
            // about 25.13.
            val hLen = (width - 2 * rClamped).coerceAtLeast(0f)
            val vLen = (height - 2 * rClamped).coerceAtLeast(0f)
            val arcLen = PI.toFloat() / 2 * rClamped

            // The segments run clockwise from the end of the top-left corner. Angles are in
            // degrees in y-down coordinates, so 270 points up and a positive sweep turns
            // clockwise. build never returns null, so all eight entries are kept, including
            // zero-length ones when the radius is 0.
            val segments = listOfNotNull(
                // top
                PerimeterSegment.Line.build(Offset(rClamped, 0f), Offset(width - rClamped, 0f), hLen),
                // top-right
                PerimeterSegment.Arc.build(Offset(width - rClamped, rClamped), rClamped, 270f, 90f, arcLen),
                // right
                PerimeterSegment.Line.build(Offset(width, rClamped), Offset(width, height - rClamped), vLen),
                // bottom-right
                PerimeterSegment.Arc.build(Offset(width - rClamped, height - rClamped), rClamped, 0f, 90f, arcLen),
                // bottom
                PerimeterSegment.Line.build(Offset(width - rClamped, height), Offset(rClamped, height), hLen),
                // bottom-left
                PerimeterSegment.Arc.build(Offset(rClamped, height - rClamped), rClamped, 90f, 90f, arcLen),
                // left
                PerimeterSegment.Line.build(Offset(0f, height - rClamped), Offset(0f, rClamped), vLen),
                // top-left
                PerimeterSegment.Arc.build(Offset(rClamped, rClamped), rClamped, 180f, 90f, arcLen)
            )

            // With the 200 by 100, radius 16 example the perimeter is 336 + 136 + about 100.5,
            // roughly 572.5.
            val totalPerimeter = segments.sumOf { it.length.toDouble() }.toFloat()
            // When the snake is shorter than the perimeter this is perimeter minus snake length,
            // about 392.5 in the example, so at fraction 0 the snake ends exactly at the loop
            // start.
            val cycleStart = (totalPerimeter - snakeLength) % totalPerimeter
            // At fraction 0.25 the example gives (392.5 + 143.1) % 572.5, about 535.6, which lands
            // on the top-left arc.
            val startOffset = (cycleStart + totalPerimeter * animatedFraction.value) % totalPerimeter

            val snakePathData = buildSnakePath(startOffset, snakeLength, segments)

            // Stroke and glow settings
            val snakeStroke = SnakeStrokeWidth.toPx()
            val glowStroke = SnakeGlowWidth.toPx()

            // The transparent end keeps the same hue, so interpolating toward it fades only alpha
            // instead of shifting the color toward black.
            val primaryGlow = currentColor.copy(alpha = 0.24f)
            val transparentGlow = currentColor.copy(alpha = 0.0f)

            // The blurred glow is drawn first so the sharp stroke below sits on top of it.
            drawGradientGlowPath(
                snakePathData.path,
                primaryGlow,
                transparentGlow,
                snakeStroke,
                glowStroke,
                segmentLength = 5f,
                blurRadius = 6f,
                style = style
            )

            // The sharp stroke uses the full color, while the glow above only reaches 0.24 alpha.
            drawGradientPath(
                snakePathData.path,
                currentColor,
                transparentGlow,
                snakeStroke,
                segmentLength = 5f,
                style = style
            )
        }
    }

    drawWithContent(drawBorder)
}

/** Linearly interpolates between two offsets. */
fun lerp(start: Offset, end: Offset, fraction: Float) = Offset(
    x = start.x + (end.x - start.x) * fraction,
    y = start.y + (end.y - start.y) * fraction
)

/** Returns the unit vector of the supplied offset. */
fun normalize(v: Offset): Offset {
    // A zero vector returns Zero instead of dividing by zero, which would give NaN components.
    val len = sqrt(v.x * v.x + v.y * v.y)
    return if (len == 0f) Offset.Zero else Offset(v.x / len, v.y / len)
}

/** Represents a segment of the rounded-rectangle border. */
sealed interface PerimeterSegment {
    /**
     * Supplied by the caller, not computed from the geometry; buildSnakePath relies on it to turn
     * distances into fractions.
     */
    val length: Float

    /** A line segment. */
    data class Line(
        val start: Offset,
        val end: Offset,
        override val length: Float
    ) : PerimeterSegment {
        companion object {
            /**
             * Forwards to the constructor unchanged; length must match the distance from start to
             * end.
             */
            fun build(start: Offset, end: Offset, length: Float) = Line(start, end, length)
        }
    }

    /** An arc segment. */
    data class Arc(
        val center: Offset,
        val radius: Float,
        val startAngle: Float,
        val sweepAngle: Float,
        override val length: Float
    ) : PerimeterSegment {
        companion object {
            /**
             * Forwards to the constructor unchanged; length should equal radius times the sweep in
             * radians.
             */
            fun build(
                center: Offset,
                radius: Float,
                startAngle: Float,
                sweepAngle: Float,
                length: Float
            ) = Arc(center, radius, startAngle, sweepAngle, length)
        }
    }
}

/** Data holder for the constructed snake path. */
data class SnakePathData(
    val path: Path,
    val startPoint: Offset,
    val endPoint: Offset,
    val startTangent: Offset
)

/** Adds a sub-segment of a [PerimeterSegment.Line] to the path and returns the end point. */
fun addLineSubSegment(
    path: Path,
    segment: PerimeterSegment.Line,
    startFraction: Float,
    endFraction: Float,
    moveTo: Boolean
): Offset {
    val start = lerp(segment.start, segment.end, startFraction)
    val end = lerp(segment.start, segment.end, endFraction)
    /**
     * Only the first piece starts a new contour; later pieces join from the previous end with a
     * line, which keeps the path one continuous stroke.
     */
    if (moveTo) path.moveTo(start.x, start.y) else path.lineTo(start.x, start.y)
    path.lineTo(end.x, end.y)
    return end
}

/** Adds a sub-segment of a [PerimeterSegment.Arc] to the path and returns the end point. */
fun addArcSubSegment(
    path: Path,
    segment: PerimeterSegment.Arc,
    startFraction: Float,
    endFraction: Float,
    moveTo: Boolean
): Offset {
    // Fractions map linearly onto the sweep: 0.5 of a 90 degree sweep starting at 270 begins at
    // 315.
    val startAngle = segment.startAngle + startFraction * segment.sweepAngle
    val sweep = (endFraction - startFraction) * segment.sweepAngle

    val centerX = segment.center.x
    val centerY = segment.center.y
    val rect = Rect(
        centerX - segment.radius,
        centerY - segment.radius,
        centerX + segment.radius,
        centerY + segment.radius
    )

    // Only the first piece needs an explicit start point; otherwise arcTo with forceMoveTo false
    // joins from the current point with a line.
    if (moveTo) {
        val startCos = cos(Math.toRadians(startAngle.toDouble())).toFloat()
        val startSin = sin(Math.toRadians(startAngle.toDouble())).toFloat()
        val startPoint = Offset(centerX + segment.radius * startCos, centerY + segment.radius * startSin)
        path.moveTo(startPoint.x, startPoint.y)
    }

    path.arcTo(rect, startAngle, sweep, false)

    // The end point is computed from the angle rather than read back from the path.
    val endAngle = startAngle + sweep
    val endCos = cos(Math.toRadians(endAngle.toDouble())).toFloat()
    val endSin = sin(Math.toRadians(endAngle.toDouble())).toFloat()
    return Offset(centerX + segment.radius * endCos, centerY + segment.radius * endSin)
}

/** Builds the snake path starting at [startOffset] and extending [snakeLength] units around the perimeter. */
fun buildSnakePath(
    startOffset: Float,
    snakeLength: Float,
    segments: List<PerimeterSegment>
): SnakePathData {
    val path = Path()
    var remaining = snakeLength
    var segOffset = startOffset
    var index = 0

    // Skips whole segments until the offset falls inside one. The strict comparison keeps an
    // offset equal to a segment's length on that segment, where it then takes zero length.
    while (index < segments.size && segOffset > segments[index].length) {
        segOffset -= segments[index].length
        index++
    }
    // Running past every segment, for example when floating-point rounding leaves the offset at or
    // above the total, wraps back to the first segment.
    if (index == segments.size) {
        index = 0
        segOffset = startOffset % segments[0].length
    }

    var firstSegment = true
    var snakeStart: Offset? = null
    var currentPoint: Offset? = null
    var startTangent: Offset? = null

    // Each pass takes at most what is left of the current segment, and the index wraps, so a snake
    // crossing the top-left corner continues onto the top edge.
    while (remaining > 0f) {
        val seg = segments[index]
        val available = seg.length - segOffset
        val take = min(available, remaining)
        // Zero-length segments use fraction 0 instead of dividing by zero, and they contribute no
        // length.
        val startFraction = if (seg.length > 0f) segOffset / seg.length else 0f
        val endFraction = if (seg.length > 0f) (segOffset + take) / seg.length else 0f

        when (seg) {
            is PerimeterSegment.Line -> {
                // The first drawn piece records where the snake starts and which way it heads.
                if (firstSegment) {
                    snakeStart = lerp(seg.start, seg.end, startFraction)
                    startTangent = normalize(seg.end - seg.start)
                    currentPoint = addLineSubSegment(path, seg, startFraction, endFraction, true)
                    firstSegment = false
                } else {
                    currentPoint = addLineSubSegment(path, seg, startFraction, endFraction, false)
                }
            }
            is PerimeterSegment.Arc -> {
                if (firstSegment) {
                    val rad = Math.toRadians((seg.startAngle + startFraction * seg.sweepAngle).toDouble())
                    val x = seg.center.x + seg.radius * cos(rad).toFloat()
                    val y = seg.center.y + seg.radius * sin(rad).toFloat()
                    snakeStart = Offset(x, y)
                    // Direction of travel along the arc: the derivative of the
                    // point on the circle with respect to the growing angle.
                    val tx = -sin(rad).toFloat()
                    val ty = cos(rad).toFloat()
                    startTangent = normalize(Offset(tx, ty))
                    currentPoint = addArcSubSegment(path, seg, startFraction, endFraction, true)
                    firstSegment = false
                } else {
                    currentPoint = addArcSubSegment(path, seg, startFraction, endFraction, false)
                }
            }
        }

        remaining -= take
        // Every segment after the first is entered at its beginning.
        segOffset = 0f
        index = (index + 1) % segments.size
    }

    // If snakeLength is zero or less, nothing is added and these defaults are returned.
    return SnakePathData(
        path = path,
        startPoint = snakeStart ?: Offset.Zero,
        endPoint = currentPoint ?: Offset.Zero,
        startTangent = startTangent ?: Offset(1f, 0f)
    )
}

/** Draws a gradient along the provided [path]. */
fun DrawScope.drawGradientPath(
    path: Path,
    startColor: Color,
    endColor: Color,
    strokeWidth: Float,
    segmentLength: Float,
    style: AnimatedBorderStyle
) {
    // forceClosed is false, so the measured length is only the open snake, not a loop back to its
    // start.
    val pathMeasure = PathMeasure().apply { setPath(path, false) }
    val pathLength = pathMeasure.length
    val middle = pathLength / 2
    var startDistance = 0f
    // With segmentLength 5 each piece spans 4 px and the next starts where it ended, so a 180 px
    // path becomes 45 pieces. The square caps extend past the piece ends and hide the joins.
    while (startDistance < pathLength) {

        val startPoint = pathMeasure.getPosition(startDistance)
        val endDistance = (startDistance + segmentLength * 0.8f).coerceAtMost(pathLength)
        val endPoint = pathMeasure.getPosition(endDistance)

        // This runs from 1 at the tail down toward 0 at the head, and each style maps it onto the
        // colors.
        val fraction = 1f - startDistance / pathLength
        val segmentColor = when (style) {
            AnimatedBorderStyle.Dynamic -> {
                // Single smooth gradient that continuously fades along the snek
                lerp(startColor, endColor, fraction)
            }
            AnimatedBorderStyle.Symmetrical -> {
                if (startDistance < middle) {
                    lerp(startColor, endColor, fraction)
                } else {
                    lerp(endColor, startColor, fraction)
                }
            }
        }

        drawLine(
            color = segmentColor,
            start = startPoint,
            end = endPoint,
            strokeWidth = strokeWidth,
            cap = if (endDistance == pathLength && style == AnimatedBorderStyle.Dynamic) StrokeCap.Round else StrokeCap.Square
        )
        startDistance = endDistance
    }
}

/** Draws a blurred, gradient glow around the [path]. */
fun DrawScope.drawGradientGlowPath(
    path: Path,
    startColor: Color,
    endColor: Color,
    strokeWidth: Float,
    glowWidth: Float,
    segmentLength: Float,
    blurRadius: Float,
    style: AnimatedBorderStyle
) {
    // The layer is widened by half the glow width on every side, so the blurred stroke is not
    // clipped at the element's bounds.
    val extraGlow = glowWidth / 2
    val canvas = drawContext.canvas
    val layerBounds = Rect(-extraGlow, -extraGlow, size.width + extraGlow, size.height + extraGlow)
    val blurPaint = Paint().apply {
        // DECAL treats pixels outside the layer as transparent, so the blur fades at the edges
        // instead of smearing edge pixels outward.
        skiaPaint.imageFilter = ImageFilter.makeBlur(
            sigmaX = blurRadius,
            sigmaY = blurRadius,
            mode = FilterTileMode.DECAL
        )
    }
    // Everything drawn until restore goes into this layer and is blurred once when the layer is
    // composited.
    canvas.saveLayer(layerBounds, blurPaint)

    // The stroke is thickened by the extra glow so the blur has more color to spread.
    drawGradientPath(
        path = path,
        startColor = startColor,
        endColor = endColor,
        strokeWidth = strokeWidth + extraGlow,
        segmentLength = segmentLength,
        style = style
    )

    canvas.restore()
}
