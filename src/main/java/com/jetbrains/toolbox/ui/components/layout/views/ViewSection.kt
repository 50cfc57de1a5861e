/*
 * Builds padded island panels for views. ViewSection wraps content in an Island, and the list,
 * mixed, fill and wizard variants differ mainly in the padding and layout they pass to it.
 * ViewFillSection stacks a scrollable area that takes the remaining height above an optional
 * footer that animates in and out. The scroll state created there is shared with the footer, so
 * the footer's separator is drawn only when the area above can actually scroll.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastTween

private val ViewListSectionPadding = PaddingValues(getUnit(1))

private val ViewMixedSectionPadding = PaddingValues(getUnit(2.5), getUnit(2))

/**
 * Public because it is also the default padding of ViewFillSection.
 */
val ViewFillSectionPadding = PaddingValues(getUnit(2.5))

private val ViewFillSectionScrollableAreaShape = islandShape

/**
 * Used only while a footer is shown: the top corners stay rounded and the bottom ones are square,
 * so the clipped scroll area meets the footer with a straight edge.
 */
private val ViewFillSectionWithFooterScrollableAreaShape =
    RoundedCornerShape(islandCornerRadius, islandCornerRadius, getUnit(0), getUnit(0))

/**
 * The offset lambda returns the footer's full height, so the footer starts one height below its
 * place and slides up while it expands and fades in.
 */
private val FooterEnterTransition = slideInVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
        expandVertically(fastTween(easing = FastOutLinearInEasing)) +
        fadeIn(fastTween(easing = FastOutLinearInEasing))

private val FooterExitTransition = slideOutVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
        shrinkVertically(fastTween(easing = FastOutLinearInEasing)) +
        fadeOut(fastTween(easing = FastOutLinearInEasing))

/**
 * Serves both as the scroll area's bottom padding and as the gap under the separator, which puts
 * equal space on each side of the separator.
 */
private val FooterSeparatorVerticalPadding = getUnit(2.25)

private val ViewWizardSectionPadding = PaddingValues(getUnit(7.5))

@Composable
fun ViewSection(
    padding: PaddingValues,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Island(modifier, padding) {
        content()
    }
}

@Composable
fun ViewListSection(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = ViewSection(ViewListSectionPadding, modifier, content)

@Composable
fun ViewMixedSection(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = ViewSection(ViewMixedSectionPadding, modifier, content)

/**
 * The outer island gets zero padding so the clip and the scroll reach its edges. The caller's
 * padding is instead split between the scroll area and the footer.
 */
@Composable
fun ViewFillSection(
    modifier: Modifier = Modifier,
    padding: PaddingValues = ViewFillSectionPadding,
    footer: @Composable (() -> Unit)? = null,
    onFooterToggle: ((Boolean) -> Unit)? = null,
    content: @Composable ViewSectionScrollableAreaScope.() -> Unit,
) = ViewSection(PaddingValues(), modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
        val layoutDirection = LocalLayoutDirection.current
        val scrollState = rememberScrollState()
        // The footer is treated as shown whenever it is non-null. Switching it to or from null is
        // animated by FadeInOut below, and onFooterToggle is forwarded as that animation's start
        // callback.
        val isFooterVisible = footer != null

        ViewSectionScrollableArea(
            Modifier
                .clip(if (isFooterVisible) ViewFillSectionWithFooterScrollableAreaShape else ViewFillSectionScrollableAreaShape)
                .weight(1f),
            PaddingValues(
                start = padding.calculateStartPadding(layoutDirection),
                top = padding.calculateTopPadding(),
                end = padding.calculateEndPadding(layoutDirection),
                bottom = if (isFooterVisible) FooterSeparatorVerticalPadding else padding.calculateBottomPadding()
            ),
            Modifier.fillMaxSize(),
            scrollState = scrollState,
            content = content,
        )

        FadeInOut(
            footer,
            enter = FooterEnterTransition,
            exit = FooterExitTransition,
            onAnimationStart = onFooterToggle
        ) { nonNullFooter ->
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                // Takes the horizontal and bottom padding but no top padding, because the scroll
                // area's bottom padding already gives the space above the separator.
                Column(
                    Modifier.padding(
                        PaddingValues(
                            start = padding.calculateStartPadding(layoutDirection),
                            end = padding.calculateEndPadding(layoutDirection),
                            bottom = padding.calculateBottomPadding()
                        )
                    )
                ) {
                    // The separator is only visible when the area above can be scrolled.
                    val hasOverflow by remember {
                        derivedStateOf {
                            // maxValue is 0 when the content fits and stays Int.MAX_VALUE until
                            // the first measurement, so both cases hide the separator. For
                            // example, 500px of content in a 400px viewport gives 100, which shows
                            // it. derivedStateOf triggers recomposition only when the boolean
                            // flips.
                            scrollState.maxValue in 1..<Int.MAX_VALUE
                        }
                    }
                    // The separator stays in the layout and only turns transparent, so the
                    // footer's height does not change when overflow starts or stops.
                    ViewSeparator(
                        padding = PaddingValues(bottom = FooterSeparatorVerticalPadding),
                        color = if (hasOverflow) DefaultViewSeparatorColor.current else Color.Transparent
                    )
                    Box(contentAlignment = Alignment.TopStart) {
                        nonNullFooter()
                    }
                }
            }
        }
    }
}

/**
 * A fill section with the wide wizard padding and a footer that must be given, so the footer is
 * always shown.
 */
@Composable
fun ViewWizardSection(
    modifier: Modifier = Modifier,
    footer: @Composable () -> Unit,
    content: @Composable ViewSectionScrollableAreaScope.() -> Unit,
) = ViewFillSection(
    modifier,
    ViewWizardSectionPadding,
    footer,
    content = content,
)
