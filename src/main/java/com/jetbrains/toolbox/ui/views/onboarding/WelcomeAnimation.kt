/*
 * Renders the onboarding welcome block, a Skottie animation loaded from a classpath JSON resource
 * stacked above a translated headline and subtitle. WelcomeAnimation reads and parses the resource
 * and passes two slot lambdas to WelcomeAnimationLayout. The layout measures the text slot first
 * and then sizes the animation from whatever viewport height remains. The text's height must
 * therefore be known before the animation is measured.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.SkottieAnimation
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.layout.localVerticalScrollableContentRect
import org.jetbrains.skia.skottie.Animation
import kotlin.math.roundToInt

private val WelcomeAnimationSrcRect = Rect(32f, 2f, 170f, 173f)
private val WelcomeAnimationMinHeight = 7.unit
private val WelcomeAnimationMaxHeight = 22.5.unit

/**
 * Welcome screen graphic + headline. The animation takes the viewport height left over by the
 * content below it, kept between the min/max height, and its width follows the source aspect
 * ratio, capped at the available width.
 */
@Composable
fun WelcomeAnimation() {
  val i18n = localI18n.current

  // The resource is read once per composition lifetime and yields null if it is missing, in which
  // case the animation slot keeps showing the Spacer.
  val animationRawContent = remember {
    Thread.currentThread().contextClassLoader
      .getResourceAsStream("onboarding/welcome-animation.json")
      ?.use { it.readAllBytes().toString(Charsets.UTF_8) }
  }
  // This stays null until the LaunchedEffect below parses the JSON, so early frames show a Spacer
  // with the same fixed size.
  var animationState by remember { mutableStateOf<Animation?>(null) }

  WelcomeAnimationLayout(
    animation = {
      animationState?.let { animation ->
        SkottieAnimation(
          animation,
          false,
          WelcomeAnimationSrcRect,
          Modifier.fillMaxSize(),
        )
      } ?: Spacer(Modifier.fillMaxSize())
    },
    rest = {
      Column {
        VSpacer(3.5.unit)
        Text(
          text = i18n.tr("Welcome to Toolbox App"),
          style = MaterialTheme.typography.h1,
        )
        VSpacer(2.5.unit)
        SecondaryText(
          text = i18n.tr("Easily access and update your JetBrains tools every day"),
          modifier = Modifier.width(25.unit),
        )
      }
    },
  )

  // Keyed on Unit, this parsing runs once, after the first composition rather than during it.
  LaunchedEffect(Unit) {
    animationState = animationRawContent?.let { Animation.makeFromString(it) }
  }
}

@Composable
private fun WelcomeAnimationLayout(
  animation: @Composable () -> Unit,
  rest: @Composable () -> Unit,
) {
  val contentRect = localVerticalScrollableContentRect.current
  val viewportHeightPx = (contentRect.bottom - contentRect.top).toInt()

  // Width over height of the crop rectangle: 138 / 171 ≈ 0.807.
  val aspect = (WelcomeAnimationSrcRect.right - WelcomeAnimationSrcRect.left) /
    (WelcomeAnimationSrcRect.bottom - WelcomeAnimationSrcRect.top)

  SubcomposeLayout { constraints ->
    // Measure rest with unbounded height (allow scrolling)
    val restConstraints = constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE)
    val restContent = subcompose("rest", rest).map { it.measure(restConstraints) }
    val restHeight = restContent.sumOf { it.height }

    // Measure animation within constrained, static height.
    val minPx = WelcomeAnimationMinHeight.roundToPx()
    val maxPx = WelcomeAnimationMaxHeight.roundToPx()
    // Example: an 800 px viewport with 300 px of text leaves 500, which is then clamped to the
    // min/max pixel range. If the text is taller than the viewport, the negative result clamps to
    // the minimum.
    val animationHeight = (viewportHeightPx - restHeight).coerceIn(minPx, maxPx)
    // Only the width is capped and the height is kept, so on narrow widths the fixed box no longer
    // matches the aspect ratio.
    val animationWidth = (animationHeight * aspect).roundToInt().coerceAtMost(constraints.maxWidth)
    val animationConstraints = Constraints.fixed(animationWidth, animationHeight)
    val animationContent = subcompose("animation", animation).map { it.measure(animationConstraints) }

    // The wider of the animation and the widest text child; every child is placed at x = 0, not
    // centred.
    val layoutWidth = maxOf(animationWidth, restContent.maxOfOrNull { it.width } ?: 0)

    val totalHeight = animationHeight + restHeight
    layout(layoutWidth, totalHeight) {
      var y = 0
      // The animation goes first, then each rest placeable sits below the previous one, which adds
      // up to totalHeight.
      animationContent.forEach { p -> p.placeRelative(0, y); y += p.height }
      restContent.forEach { p -> p.placeRelative(0, y); y += p.height }
    }
  }
}
