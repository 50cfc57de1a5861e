/*
 * Wraps composable content with a small status badge and erases a transparent circle from the
 * content under that badge, so the badge sits in a gap. The public WithBadge turns a Badge value
 * into one of the private drawers below and hands it to the private WithBadge. That function
 * measures the content, derives the badge size and the cut-out radius, and stacks the badge over
 * the content in one outer Box. The measured size lives in remembered state written after layout,
 * so the first frame uses zero and a recomposition then corrects it.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.decorations.roundShape
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Composable function that displays content wrapped in a badge. If the badge type is [Badge.None], the content is directly
 * displayed without a badge.
 *
 * @param modifier The [Modifier] to apply to the composable.
 * @param badge The type of badge to display.
 * @param badgeSize The size of the badge. Default is [Dp.Unspecified].
 * @param badgePadding The padding for the badge. Default is [Dp.Unspecified].
 * @param badgeAlignment The alignment of the badge within its parent. Default is [BadgeAlignment.BottomEnd].
 * @param badgeModifier Additional [Modifier] to apply to the badge content.
 * @param content The composable content to display. Content must have a finite size.
 */
@Composable
fun WithBadge(
    badge: Badge,
    modifier: Modifier = Modifier,
    badgeSize: Dp = Dp.Unspecified,
    badgePadding: Dp = Dp.Unspecified,
    badgeAlignment: BadgeAlignment = BadgeAlignment.BottomEnd,
    badgeModifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // No layer or cut-out is added for Badge.None; only the modifier is applied.
    if (badge == Badge.None) {
        Box(modifier = modifier) { content() }
        return
    }
    // badgeModifier is not forwarded as a parameter here; it is captured by the lambda so each
    // badge drawer applies it itself.
    WithBadge(
        content = content,
        modifier = modifier,
        badgeSize = badgeSize,
        badgePadding = badgePadding,
        badgeAlignment = badgeAlignment,
        badge = {
            when (badge) {
                Badge.Progress -> Progress(it, badgeModifier)
                Badge.Active -> Active(it, badgeModifier)
                Badge.Error -> Error(it, badgeModifier)
                Badge.Notification -> Notification(it, badgeModifier)
                Badge.Warning -> Warning(it, badgeModifier)
                // Never reached because of the early return above.
                Badge.None -> Unit
            }
        }
    )
}

@Composable
private fun WithBadge(
    content: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    badgeSize: Dp = Dp.Unspecified,
    badgePadding: Dp = Dp.Unspecified,
    badgeAlignment: BadgeAlignment = BadgeAlignment.BottomEnd,
    badgeModifier: Modifier = Modifier,
    badge: @Composable (Dp) -> Unit,
) {
    val density = LocalDensity.current
    // Starts at zero, so a default-sized badge and its cut-out are invisible until the content has
    // been positioned once.
    var iconSize: Dp by remember { mutableStateOf(0.dp) }
    // Dp.Unspecified has a NaN value, which selects the default of a quarter of the content's
    // smaller side, e.g. 48dp content gives a 12dp badge.
    val finalBadgeSize = if (badgeSize.value.isNaN()) iconSize / 4 else badgeSize
    // At density 2, a 12dp badge is 24px wide, so the radius is 12px.
    val finalBadgeRadiusPx = with(density) { finalBadgeSize.toPx() } / 2
    // Without padding the gap is half the radius (12px gives an 18px cut-out); with 2dp padding at
    // density 2 it is 12px + 4px = 16px.
    val cutOutRadius = if (badgePadding.value.isNaN()) {
        finalBadgeRadiusPx * 1.5f
    } else {
        finalBadgeRadiusPx + with(density) { badgePadding.toPx() }
    }
    Box(modifier = modifier) {
        Box(
            modifier = Modifier
                .onGloballyPositioned { coords ->
                    iconSize = with(density) { coords.boundsInParent().size.minDimension.toDp() }
                }
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    drawContent()

                    // The centre is inset by the badge radius from the chosen corner, so the
                    // badge's circle touches both edges; e.g. BottomEnd on 96×96px with radius
                    // 12px gives (84, 84).
                    val cutOutCenter = when (badgeAlignment) {
                        BadgeAlignment.TopStart -> {
                            Offset(
                                x = finalBadgeRadiusPx,
                                y = finalBadgeRadiusPx,
                            )
                        }

                        BadgeAlignment.TopEnd -> {
                            Offset(
                                x = size.width - finalBadgeRadiusPx,
                                y = finalBadgeRadiusPx,
                            )
                        }

                        BadgeAlignment.BottomStart -> {
                            Offset(
                                x = finalBadgeRadiusPx,
                                y = size.height - finalBadgeRadiusPx,
                            )
                        }

                        BadgeAlignment.BottomEnd -> {
                            Offset(
                                x = size.width - finalBadgeRadiusPx,
                                y = size.height - finalBadgeRadiusPx,
                            )
                        }
                    }

                    // BlendMode.Clear ignores the colour; because the cut-out radius is larger
                    // than the badge radius, a transparent ring surrounds the badge.
                    drawCircle(
                        color = Color.Unspecified,
                        radius = cutOutRadius,
                        center = cutOutCenter,
                        blendMode = BlendMode.Clear
                    )
                },
            content = { content() })

        // The badge is a sibling drawn after the offscreen layer, so it is drawn on top and is not
        // erased by the cut-out.
        Box(modifier = badgeModifier.align(badgeAlignment.toAlignment())) { badge(finalBadgeSize) }
    }
}

@Composable
private fun Progress(size: Dp, modifier: Modifier = Modifier) {
    // The loader is given the computed badge size directly.
    Loader(modifier = modifier, size = size)
}

@Composable
private fun Active(size: Dp, modifier: Modifier = Modifier) {
    // requiredSize keeps the dot at the badge size whatever constraints the parent imposes; the
    // caller's modifier is chained after the background and tag.
    Box(
        modifier = Modifier
            .requiredSize(size)
            .background(CrystalPalette.Statuses.green.current, roundShape)
            .testTag("IconBadge")
            .then(modifier)
    )
}

@Composable
private fun Error(size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier = Modifier
            .requiredSize(size)
            .background(CrystalPalette.Statuses.red.current, roundShape)
            .testTag("IconBadge")
            .then(modifier)
    )
}

@Composable
private fun Warning(size: Dp, modifier: Modifier = Modifier) {
    // Uses a different test tag from the Active and Error dots.
    Box(
        modifier = Modifier
            .requiredSize(size)
            .background(CrystalPalette.Statuses.yellow.current, roundShape)
            .testTag("WarningIconBadge")
            .then(modifier)
    )
}

@Composable
private fun Notification(size: Dp, modifier: Modifier = Modifier) {
    // Unlike the other dots, this one sets no test tag.
    Box(
        modifier = Modifier
            .requiredSize(size)
            .background(CrystalPalette.Blues.primaryAccent.current, roundShape)
            .then(modifier)
    )
}
