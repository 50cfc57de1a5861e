/*
 * Draws an optional backdrop of six blurred, coloured ovals behind the given content, and always
 * composes the content with an island background colour provided. Each oval's colour animates
 * toward the matching slot of the background colours local. Each oval's size and offset scale with
 * the window size relative to a default size, which is chosen by wide mode. EllipseWithBlur draws
 * one oval on a Canvas of exactly its size and blurs it when a radius is given.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ex.compose.LocalWindowDescriptor
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.LocalWideMode
import com.jetbrains.toolbox.ui.asComposeColor
import com.jetbrains.toolbox.ui.window.APP_FULL_WINDOW_DEFAULT_HEIGHT
import com.jetbrains.toolbox.ui.window.APP_FULL_WINDOW_DEFAULT_WIDTH
import com.jetbrains.toolbox.ui.window.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.window.TRAY_WIDGET_WIDTH
import com.jetbrains.toolbox.ui.components.gateway.LocalIslandColor
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

@Composable
fun WithBackgroundGradients(
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit
) {
  BoxWithConstraints(modifier = modifier) {
    // When this is false, no ovals or colour animations are composed, and only the content below
    // is shown.
    val useGradients = LocalUseBackgroundGradients.current
    val spot: BackgroundColors by LocalBackgroundColors.current
    val windowDescriptor = LocalWindowDescriptor.current
    if (useGradients) {
      // Each animation starts at its target on first composition, then tweens from the shown
      // colour to a new target whenever that slot's current colour changes.
      val animLeftColor by animateColorAsState(spot.left.current, defaultTween())
      val animTopLargeColor by animateColorAsState(spot.topLarge.current, defaultTween())
      val animTopSmallColor by animateColorAsState(spot.topSmall.current, defaultTween())
      val animBottomColor by animateColorAsState(spot.bottom.current, defaultTween())
      val animRightLargeColor by animateColorAsState(spot.rightLarge.current, defaultTween())
      val animRightSmallColor by animateColorAsState(spot.rightSmall.current, defaultTween())
      // Despite its name, this holds the window size from the descriptor, which is divided by the
      // default size below.
      val density = windowDescriptor.size
      val isFullWindow = LocalWideMode.current
      val windowDefaultSize = if (isFullWindow) APP_FULL_WINDOW_DEFAULT_WIDTH to APP_FULL_WINDOW_DEFAULT_HEIGHT
      else TRAY_WIDGET_WIDTH to TRAY_WIDGET_HEIGHT
      // Spot geometry scales with the window size relative to its default size
      val widthRatio = density.width / windowDefaultSize.first
      // For example, a window twice the default height gives a ratio of 2, so the left oval's
      // 343.dp height becomes 686.dp and its 103.dp offset becomes 206.dp.
      val heightRatio = density.height / windowDefaultSize.second
      // The blur radius is not scaled, so smaller windows get relatively softer spots.
      val blurRadius = 200.dp

      // A negative x offset from the top-start corner pushes this oval partly past the left edge.
      EllipseWithBlur(
        color = animLeftColor,
        size = DpSize(274.dp * widthRatio, 343.dp * heightRatio),
        blurRadius = blurRadius,
        modifier = Modifier
          .align(Alignment.TopStart)
          .offset(-60.dp * widthRatio, 103.dp * heightRatio)
      )
      // A negative y offset from the top-end corner pushes this oval partly above the top edge.
      EllipseWithBlur(
        color = animTopLargeColor,
        size = DpSize(340.dp * widthRatio, 274.dp * heightRatio),
        blurRadius = blurRadius,
        modifier = Modifier
          .align(Alignment.TopEnd)
          .offset(-7.dp * widthRatio, -90.dp * heightRatio)
      )
      EllipseWithBlur(
        color = animTopSmallColor,
        size = DpSize(141.dp * widthRatio, 100.dp * heightRatio),
        blurRadius = blurRadius,
        modifier = Modifier
          .align(Alignment.TopEnd)
          .offset(-77.dp * widthRatio, -41.dp * heightRatio)
      )
      EllipseWithBlur(
        color = animBottomColor,
        size = DpSize(360.dp * widthRatio, 360.dp * heightRatio),
        blurRadius = blurRadius,
        modifier = Modifier
          .align(Alignment.BottomStart)
          .offset(-68.dp * widthRatio, 66.dp * heightRatio)
      )
      // Positive offsets from the bottom-end corner push this oval right and down past the corner,
      // leaving only part of it visible.
      EllipseWithBlur(
        color = animRightLargeColor,
        size = DpSize(428.dp * widthRatio, 507.dp * heightRatio),
        blurRadius = blurRadius,
        modifier = Modifier
          .align(Alignment.BottomEnd)
          .offset(123.dp * widthRatio, 40.dp * heightRatio)
      )
      EllipseWithBlur(
        color = animRightSmallColor,
        size = DpSize(160.dp * widthRatio, 246.dp * heightRatio),
        blurRadius = blurRadius,
        modifier = Modifier
          .align(Alignment.BottomEnd)
          .offset(56.dp * widthRatio, -57.dp * heightRatio)
      )
    }
    // The content is composed after the ovals in the same box, so it draws on top of them.
    CompositionLocalProvider(LocalIslandColor provides CrystalPalette.General.islandBackground) {
      content()
    }
  }
}

@Composable
fun EllipseWithBlur(
  color: Color,
  size: DpSize,
  blurRadius: Dp,
  modifier: Modifier = Modifier,
) {
  // With Dp.Unspecified the modifier is used unblurred; otherwise Unbounded edge treatment lets
  // the blur spread beyond the oval's bounds instead of being clipped.
  val blurModifier = modifier
    .takeIf { blurRadius != Dp.Unspecified }
    ?.blur(
      radius = blurRadius,
      edgeTreatment = BlurredEdgeTreatment.Unbounded
    )
    ?: modifier

  // The size is applied after the blur, so the Canvas gets the exact size and the oval drawn below
  // fills it.
  val sizeModifier = blurModifier.size(size)

  Canvas(sizeModifier) {
    // The oval is drawn at the canvas origin, with its Dp size converted to pixels by the draw
    // scope's density.
    drawOval(
      color = color,
      size = size.toSize(),
    )
  }
}
