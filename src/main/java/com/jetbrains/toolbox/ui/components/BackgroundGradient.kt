/*
 * Draws a backdrop of six blurred, coloured ovals whose colours fade smoothly when the theme
 * colours change. The plugin theme's spot colours are first converted into a BackgroundColors of
 * light and dark ThemeColor pairs. RenderGradientSpots then animates each spot's current colour
 * and places the ovals at fixed design coordinates, scaled to the window size. EllipseWithBlur
 * paints each oval on its own canvas.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.toolbox.ui.LocalWideMode
import com.jetbrains.toolbox.ui.asComposeColor
import com.jetbrains.toolbox.ui.window.APP_FULL_WINDOW_DEFAULT_HEIGHT
import com.jetbrains.toolbox.ui.window.APP_FULL_WINDOW_DEFAULT_WIDTH
import com.jetbrains.toolbox.ui.window.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.window.TRAY_WIDGET_WIDTH

import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Every spot gets this blur unless a caller passes Dp.Unspecified, which skips the blur modifier.
 */
private val DefaultGradientSpotBlurRadius = 200.dp

/**
 * All six colour animations share this one spec, so every spot fades with the same timing.
 */
private val DefaultGradientSpotAnimationSpec = defaultTween<Color>()

/**
 * Converts each spot's light and dark colours with asComposeColor and keeps every spot in the same
 * role.
 */
fun com.jetbrains.toolbox.platform.ui.theme.BackgroundColors.fromPluginColors(): BackgroundColors {
    return BackgroundColors(
        left = ThemeColor(left.light.asComposeColor(), left.dark.asComposeColor()),
        topLarge = ThemeColor(topLarge.light.asComposeColor(), topLarge.dark.asComposeColor()),
        topSmall = ThemeColor(topSmall.light.asComposeColor(), topSmall.dark.asComposeColor()),
        bottom = ThemeColor(bottom.light.asComposeColor(), bottom.dark.asComposeColor()),
        rightLarge = ThemeColor(rightLarge.light.asComposeColor(), rightLarge.dark.asComposeColor()),
        rightSmall = ThemeColor(rightSmall.light.asComposeColor(), rightSmall.dark.asComposeColor()),
    )
}

@Composable
fun RenderGradientSpots(spots: BackgroundColors, modifier: Modifier = Modifier) {
    // Supplies the live window size that scales the layout below.
    val descriptor = LocalWindowDescriptor.current

    // Animate color bg changes transitions
    val leftSpotCurrentColor by animateColorAsState(spots.left.current, DefaultGradientSpotAnimationSpec)

    val topLargeCurrentSpot by animateColorAsState(spots.topLarge.current, DefaultGradientSpotAnimationSpec)
    val topSmallCurrentSpot by animateColorAsState(spots.topSmall.current, DefaultGradientSpotAnimationSpec)

    val bottomCurrentSpot by animateColorAsState(spots.bottom.current, DefaultGradientSpotAnimationSpec)

    val rightLargeCurrentSpot by animateColorAsState(spots.rightLarge.current, DefaultGradientSpotAnimationSpec)
    val rightSmallCurrentSpot by animateColorAsState(spots.rightSmall.current, DefaultGradientSpotAnimationSpec)

    val windowSize = descriptor.size

    // The fixed coordinates below are sized for a reference window: the full-window default size
    // in wide mode, otherwise the tray widget size.
    val (xAxisMaxSpots, yAxisMaxSpots) = if (LocalWideMode.current) {
        APP_FULL_WINDOW_DEFAULT_WIDTH to APP_FULL_WINDOW_DEFAULT_HEIGHT
    } else {
        TRAY_WIDGET_WIDTH to TRAY_WIDGET_HEIGHT
    }

    // Sizes and positions are absolute, so scale them to the current window size
    val x = windowSize.width / xAxisMaxSpots
    // x and y are plain scale factors. For example, a window 1.5 times the reference width gives x
    // = 1.5, so the left spot's 274 dp width becomes 411 dp.
    val y = windowSize.height / yAxisMaxSpots


    // Each oval is anchored to a corner and then offset, often by negative or overshooting
    // amounts. This pushes parts of the ovals past the box edges.
    Box(contentAlignment = Alignment.TopStart, modifier = modifier) {
        EllipseWithBlur(leftSpotCurrentColor, DpSize(274.dp * x, 343.dp * y),
            Modifier.align(Alignment.TopStart).offset(-60.dp * x, 103.dp * y))
        EllipseWithBlur(topLargeCurrentSpot, DpSize(340.dp * x, 274.dp * y),
            Modifier.align(Alignment.TopEnd).offset(-7.dp * x, -90.dp * y))
        EllipseWithBlur(topSmallCurrentSpot, DpSize(141.dp * x, 100.dp * y),
            Modifier.align(Alignment.TopEnd).offset(-77.dp * x, -41.dp * y))
        // Width and height are equal here, so this spot stays a circle only when x equals y.
        EllipseWithBlur(bottomCurrentSpot, DpSize(360.dp * x, 360.dp * y),
            Modifier.align(Alignment.BottomStart).offset((-68).dp * x, (66).dp * y))
        EllipseWithBlur(rightLargeCurrentSpot, DpSize(428.dp * x, 507.dp * y),
            Modifier.align(Alignment.BottomEnd).offset(123.dp * x, 40.dp * y))
        EllipseWithBlur(rightSmallCurrentSpot, DpSize(160.dp * x, 246.dp * y),
            Modifier.align(Alignment.BottomEnd).offset(56.dp * x, -57.dp * y))
    }
}

/**
 * The blur comes before size in the modifier chain. Unbounded edge treatment lets the blurred
 * colour spread past the canvas bounds instead of being cut off at them.
 */
@Composable
fun EllipseWithBlur(
    color: Color,
    size: DpSize,
    modifier: Modifier = Modifier,
    blurRadius: Dp = DefaultGradientSpotBlurRadius,
) {
    Canvas(
        modifier = modifier
            .then(if (blurRadius != Dp.Unspecified) Modifier
                .blur(blurRadius, BlurredEdgeTreatment.Unbounded) else Modifier)
            .size(size)
    ) {
        // Here size is the DpSize parameter, which shadows the draw scope's own size. toSize
        // converts it to pixels with the canvas density, so the oval fills the area set by
        // .size(size).
        drawOval(color, size = size.toSize())
    }
}
