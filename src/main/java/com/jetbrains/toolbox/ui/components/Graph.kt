/*
 * Draws a series of values as a closed area shape on a Canvas and passes that shape to a
 * caller-supplied draw lambda; FilledGraph uses that lambda to fill the area with a vertical
 * gradient.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.max

@Composable
fun Graph(values: List<Float>, peakValue: Float, modifier: Modifier = Modifier, maxPoints: Int = 20, onDrawPath: DrawScope.(Path) -> Unit) {
    // One Path is remembered across recompositions and rebuilt on each draw pass instead of being
    // allocated anew.
    val path = remember { Path() }
    Canvas(modifier = modifier) {
        // Leading zeros so the graph always spans at least maxPoints points
        val points = List(max(max(maxPoints, 2) - values.size, 0)) { 0f } + values
        path.rewind()
        // Points number at least max(maxPoints, 2), so there is never a division by zero; e.g. 5
        // values with maxPoints 20 gives 15 leading zeros and a step of width / 19.
        val xIncrement = size.width / (points.size - 1)
        val firstValueRatio = points.first() / peakValue
        // Y is flipped so a value equal to peakValue sits at the top and zero sits on the bottom
        // edge.
        path.moveTo(0f, size.height - firstValueRatio * size.height)
        points.forEachIndexed { index, y -> path.lineTo(index * xIncrement, size.height - y / peakValue * size.height) }
        // Dropping to both bottom corners and closing turns the line into a fillable area.
        path.lineTo(size.width, size.height)
        path.lineTo(0f, size.height)
        path.close()
        onDrawPath(path)
    }
}

val DefaultFilledGraphBrush = Brush.verticalGradient(
    listOf(
        Color(0xFFC71414),
        Color(0xFFD2942D),
        Color(0xFF4F9535)
    )
)

@Composable
fun FilledGraph(values: List<Float>, peakValue: Float, modifier: Modifier = Modifier, maxPoints: Int = 20, brush: Brush = DefaultFilledGraphBrush) {
    Graph(values, peakValue, modifier, maxPoints) { drawPath(it, brush) }
}
