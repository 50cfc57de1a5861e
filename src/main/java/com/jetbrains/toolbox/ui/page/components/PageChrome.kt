package com.jetbrains.toolbox.ui.page.components

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.components.gateway.Island
import com.jetbrains.toolbox.ui.components.gateway.LocalIslandColor
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.theme.ThemeColor

private val LazyListSpacing = 1.unit
internal val EmptyStateGap = 2.unit
internal val EmptyTextWidth = 30.unit

// Rounded on top only, so the footer joins the content above it
internal val FooterSeamShape = RoundedCornerShape(
  topStart = islandCornerRadius,
  topEnd = islandCornerRadius,
  bottomStart = 0.unit,
  bottomEnd = 0.unit,
)

internal val FooterSeparatorPadding = PaddingValues(bottom = 2.unit)

/**
 * The lambda sets the start offset to the footer's full height, so it rises from just below its
 * final place. The slide, expand and fade use the same tween so they run in step.
 */
internal val FooterEnterTransition: EnterTransition =
  slideInVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
    expandVertically(fastTween(easing = FastOutLinearInEasing)) +
    fadeIn(fastTween(easing = FastOutLinearInEasing))

/**
 * Mirrors FooterEnterTransition: the footer slides down by its full height while shrinking and
 * fading.
 */
internal val FooterExitTransition: ExitTransition =
  slideOutVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
    shrinkVertically(fastTween(easing = FastOutLinearInEasing)) +
    fadeOut(fastTween(easing = FastOutLinearInEasing))

@Composable
internal fun PageOuterIsland(
  modifier: Modifier = Modifier,
  background: ThemeColor = LocalIslandColor.current,
  shape: RoundedCornerShape = PageChromeDefaults.shape,
  content: @Composable () -> Unit
) {
  // Content inside reads background as the current island color, so nested fills such as
  // MessageBackground.DefaultFill match this island.
  CompositionLocalProvider(LocalIslandColor provides background) {
    // fillMaxSize is applied after the caller's modifier, and padding is zero, so the content sets
    // its own insets.
    Island(
      modifier = modifier.fillMaxSize(),
      paddingValues = PaddingValues(),
      shape = shape,
      content = { content() }
    )
  }
}

@Composable
internal fun PageContentStack(
  modifier: Modifier = Modifier,
  gap: Dp = PageChromeDefaults.contentGap,
  content: @Composable ColumnScope.() -> Unit
) {
  SpacedColumn(
    modifier = modifier,
    spacing = gap,
    content = content
  )
}
