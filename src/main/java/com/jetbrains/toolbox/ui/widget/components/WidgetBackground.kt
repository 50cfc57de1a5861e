/*
 * Draws a decorative backdrop of six blurred, colored ellipses stacked inside one Box. Each
 * ellipse is pinned to a corner of the Box and shifted by a fixed offset, so parts of it spill
 * past the edges. All colors are read from ThemeColor values through current before any spot is
 * drawn. WidgetGradientBackgroundEffect separately hands a remembered WidgetGradientBackground to
 * BackgroundEffect.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.components.BackgroundEffect
import com.jetbrains.toolbox.ui.components.EllipseWithBlur
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Box paints children in call order, so later spots cover earlier ones: the big center spot lies
 * underneath and the small top-right spot lies on top.
 */
@Composable
internal fun RenderWidgetGradientSpots(modifier: Modifier = Modifier) {
  Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    // Resolve every theme color up front, before drawing the spots
    val centerBigColor = centerBig.current
    val centerMediumColor = centerMedium.current
    val topRightColor = topRight.current
    val bottomLeftColor = bottomLeft.current
    val centerSmallColor = centerSmall.current
    val bottomRightColor = bottomRight.current

    // With unbounded = true, wrapContentSize lets the 500 by 797 dp ellipse keep its full size
    // when the Box is smaller, so it overflows instead of being shrunk.
    EllipseWithBlur(
      color = centerBigColor,
      size = DpSize(500.dp, 797.dp),
      modifier = Modifier.offset(x = -79.dp, y = -83.dp).align(Alignment.TopStart)
        .wrapContentSize(Alignment.TopStart, unbounded = true)
    )

    EllipseWithBlur(
      color = centerMediumColor,
      size = DpSize(385.dp, 546.dp),
      modifier = Modifier.offset(x = -89.dp, y = -88.dp).align(Alignment.TopStart)
        .wrapContentSize(Alignment.TopStart, unbounded = true)
    )

    // On a BottomEnd spot, the negative x pulls it 35 dp left and the positive y pushes it 17 dp
    // below the bottom edge.
    EllipseWithBlur(
      color = bottomRightColor,
      size = DpSize(269.dp, 284.dp),
      modifier = Modifier.offset(x = -35.dp, y = 17.dp).align(Alignment.BottomEnd)
        .wrapContentSize(Alignment.BottomEnd, unbounded = true)
    )

    // The -16 degree rotate turns this spot counterclockwise, the only tilted one of the six.
    EllipseWithBlur(
      color = centerSmallColor,
      size = DpSize(270.dp, 412.dp),
      modifier = Modifier.offset(x = -60.dp, y = -47.dp).rotate(-16f).align(Alignment.TopStart)
        .wrapContentSize(Alignment.TopStart, unbounded = true)
    )

    // The -188 dp x offset pushes much of this spot past the left edge, so only part of it shows.
    EllipseWithBlur(
      color = bottomLeftColor,
      size = DpSize(286.dp, 488.dp),
      modifier = Modifier.offset(x = -188.dp, y = 113.dp).align(Alignment.BottomStart)
        .wrapContentSize(Alignment.BottomStart, unbounded = true)
    )

    EllipseWithBlur(
      color = topRightColor,
      size = DpSize(157.dp, 166.dp),
      modifier = Modifier.offset(x = 35.dp, y = -24.dp).align(Alignment.TopEnd)
        .wrapContentSize(Alignment.TopEnd, unbounded = true)
    )
  }
}

@Composable
fun WidgetGradientBackgroundEffect() {
  // remember keeps one WidgetGradientBackground instance across recompositions instead of building
  // a new one each time.
  BackgroundEffect(remember { WidgetGradientBackground() })
}

// Theme Colors
private val topRight: ThemeColor get() = ThemeColor(Color(0xFFFBD5CE), Color(0xFF26196B))
/**
 * These are getters, so every read builds a new ThemeColor rather than reusing a stored one.
 */
private val bottomLeft: ThemeColor get() = ThemeColor(Color(0xFFE8EBF7), Color(0xFF232649))
private val centerSmall: ThemeColor get() = ThemeColor(Color(0xFFC5CEF5), Color(0xFF49257D))
private val bottomRight: ThemeColor get() = ThemeColor(Color(0xFFE7D1FF), Color(0xFF1E2D67))
private val centerMedium: ThemeColor get() = ThemeColor(Color(0xFFFFC7F4), Color(0xFF272C48))
private val centerBig: ThemeColor get() = ThemeColor(Color(0xFFD0CDE8), Color(0xFF202236))
