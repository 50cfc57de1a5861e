package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import kotlin.math.max

/**
 * Renders a radial gradient with the given [size] with proportions scaled in such a way that the
 * resulting gradient looks like an ellipsis (the (proportionally) longer side of the rectangle will have a bigger radius).
 *
 * @param center Color at the center of the gradient.
 * @param alpha Alpha channel value of the colors.
 */
@Composable
fun RadialGradient(center: Color, size: DpSize, modifier: Modifier = Modifier, alpha: Float = 0.8f) {
  // requiredSize pins the box to size whatever the incoming constraints are, so maxWidth and
  // maxHeight reflect size.
  BoxWithConstraints(modifier = modifier.requiredSize(size)) {
    // Actual sizes here are irrelevant, only the proportions we use for scaling.
    val aspectRatio = maxWidth.value / maxHeight.value
    // The longer side is scaled up so the circular gradient stretches into an ellipse. For
    // example, 200x100 gives scaleX 2 and scaleY 1.
    val scaleX = max(aspectRatio, 1f)
    val scaleY = max(1 / aspectRatio, 1f)
    Box(
      modifier = Modifier
        .fillMaxSize()
        .scale(scaleX, scaleY)
        .background(Brush.radialGradient(listOf(center, Color.Transparent)), alpha = alpha)
    )
  }
}
