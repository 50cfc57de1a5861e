/*
 * Supplies the island-backed chrome that fill sections draw inside, along with a top-rounded
 * shape, a footer padding and footer show and hide animations. FillSectionChrome sets its
 * background as the LocalIslandColor before drawing an Island that fills all available space with
 * no padding, so the content it wraps sees the same color. The footer transitions each combine a
 * slide by the full height, a vertical expand or shrink, and a fade, all on the same fastTween
 * easing.
 */
package com.jetbrains.toolbox.ui.layout.components

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.components.gateway.Island
import com.jetbrains.toolbox.ui.components.gateway.LocalIslandColor
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Only the top corners use the island radius; the bottom corners stay square at zero units.
 */
private val FillSectionWithFooterShape = RoundedCornerShape(
    topStart = islandCornerRadius,
    topEnd = islandCornerRadius,
    bottomStart = getUnit(0),
    bottomEnd = getUnit(0)
)
private val FooterSeparatorPadding = PaddingValues(bottom = getUnit(2))

/**
 * The lambda returns the full height as the starting offset, so the content begins one whole
 * height below its place while it expands and fades in.
 */
private val FooterEnterTransition: EnterTransition = slideInVertically(
    animationSpec = fastTween(
        easing = FastOutLinearInEasing
    )
) { height -> height } +
        expandVertically(
            animationSpec = fastTween(
                easing = FastOutLinearInEasing
            )
        ) +
        fadeIn(animationSpec = fastTween(easing = FastOutLinearInEasing))

/**
 * Mirrors the enter transition: it slides down by its full height while shrinking and fading out.
 */
private val FooterExitTransition: ExitTransition = slideOutVertically(
    animationSpec = fastTween(
        easing = FastOutLinearInEasing
    )
) { height -> height } +
        shrinkVertically(
            animationSpec = fastTween(
                easing = FastOutLinearInEasing
            )
        ) +
        fadeOut(animationSpec = fastTween(easing = FastOutLinearInEasing))

@Composable
fun FillSectionChrome(
    modifier: Modifier = Modifier,
    background: ThemeColor = LocalIslandColor.current,
    shape: RoundedCornerShape = FillSectionDefaults.shape,
    content: @Composable () -> Unit
) {
    // The default background is the current LocalIslandColor, so leaving it out keeps the
    // enclosing color, while passing one recolors everything inside.
    CompositionLocalProvider(LocalIslandColor provides background) {
        // Empty PaddingValues leaves all spacing to the content, and fillMaxSize is appended after
        // the caller's modifiers.
        Island(
            modifier = modifier.fillMaxSize(),
            paddingValues = PaddingValues(),
            shape = shape
        ) {
            content()
        }
    }
}
