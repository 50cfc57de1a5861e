/*
 * Builds the shared frame for pages: an outer island that publishes its background colour through
 * LocalIslandColor, with one of three layouts inside it: a vertically scrolling column with an
 * optional animated footer, a lazy grid, or a centred empty state. Scrollable and LazyGrid both
 * pass ReportPageHeaderHidden a flag saying whether the header has scrolled out of view, derived
 * from their scroll or grid state so the flag changes only when the boolean flips. In Scrollable a
 * single ScrollState feeds three consumers: the header flag, the scroll region itself and the
 * footer divider colour. The footer is a row of the page column, not an overlay, so the scrolling
 * region shrinks while the footer is shown.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import com.jetbrains.toolbox.ui.components.Separator
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.layout.LocalVerticalScrollableContentRect
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.theme.CrystalPalette

private val LazyListSpacing = 1.unit
/**
 * Vertical space between the icon, text and action in Empty.
 */
internal val EmptyStateGap = 2.unit
/**
 * Fixed width of the empty-state text, so a long message wraps inside this width instead of
 * spanning the page.
 */
internal val EmptyTextWidth = 30.unit

// Rounded on top only, so the footer joins the content above it
internal val FooterSeamShape = RoundedCornerShape(
  topStart = islandCornerRadius,
  topEnd = islandCornerRadius,
  bottomStart = 0.unit,
  bottomEnd = 0.unit,
)

/**
 * Passed to Separator as its padding, which keeps 2 units between the divider line and the footer
 * content below it.
 */
internal val FooterSeparatorPadding = PaddingValues(bottom = 2.unit)

/**
 * The slide offset lambda returns the full height, so the footer starts one whole height below its
 * place and rises while it also expands and fades in; all three parts use the same tween and
 * easing.
 */
internal val FooterEnterTransition: EnterTransition =
  slideInVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
    expandVertically(fastTween(easing = FastOutLinearInEasing)) +
    fadeIn(fastTween(easing = FastOutLinearInEasing))

/**
 * Mirror of FooterEnterTransition: the footer slides down by its full height while it shrinks and
 * fades out.
 */
internal val FooterExitTransition: ExitTransition =
  slideOutVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
    shrinkVertically(fastTween(easing = FastOutLinearInEasing)) +
    fadeOut(fastTween(easing = FastOutLinearInEasing))

/**
 * Wraps page content in an Island with a given background and shape, used by both Scrollable and
 * Empty.
 */
@Composable
internal fun PageOuterIsland(
  modifier: Modifier = Modifier,
  background: ThemeColor = LocalIslandColor.current,
  shape: RoundedCornerShape = PageChromeDefaults.shape,
  content: @Composable () -> Unit
) {
  // Re-provides LocalIslandColor so that anything inside reads this page's background;
  // MessageBackground.DefaultFill, for example, reads its colour from this local.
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
  // Lays the header and content out as a column with gap spacing between consecutive children.
  SpacedColumn(
    modifier = modifier,
    spacing = gap,
    content = content
  )
}

/** Shared page chrome: a scrollable page, a lazy grid page and an empty state. */
object PageChrome {

    /**
     * Page with an optional header that scrolls with the content, and an optional footer docked
     * below the scrolling area.
     */
    @Composable
    fun Scrollable(
        modifier: Modifier = Modifier,
        header: @Composable (() -> Unit)? = null,
        background: ThemeColor = LocalIslandColor.current,
        padding: PaddingValues = PageChromeDefaults.contentPadding,
        contentGap: Dp = PageChromeDefaults.contentGap,
        /** Stretch the content column to at least the viewport height. */
        fillViewportHeight: Boolean = false,
        /**
         * A bar docked at the bottom under the scrolling content, shown and hidden with
         * [FooterEnterTransition]/[FooterExitTransition]. It is part of the column, so it takes
         * space from the scrolling region instead of covering it. While a footer is set, the
         * scrolling region is clipped with [FooterSeamShape] instead of [PageChromeDefaults.shape].
         */
        footer: @Composable (() -> Unit)? = null,
        onFooterToggle: ((Boolean) -> Unit)? = null,
        content: @Composable ColumnScope.() -> Unit,
    ) {
        // Shared by the header-hidden flag, the ScrollableColumn and the footer divider check, so
        // all three see the same scroll position.
        val scrollState = rememberScrollState()
        if (header != null) {
            // True once the content has scrolled by at least one pixel; derivedStateOf means
            // ReportPageHeaderHidden recomposes only when this boolean flips, not on every scroll
            // frame.
            val hidden by remember { derivedStateOf { scrollState.value > 0 } }
            ReportPageHeaderHidden(hidden = hidden)
        }
        // Keyed on `footer != null`, not on whether the footer is currently shown.
        val scrollShape = if (footer != null) FooterSeamShape else PageChromeDefaults.shape
        PageOuterIsland(modifier = modifier, background = background) {
            // The outer column holds the scroll region and then the footer; weight(1f) on the
            // scroll region gives it whatever height the footer leaves over.
            Column(modifier = Modifier.fillMaxSize()) {
                // Read here, outside the footer lambda, and used to resolve start and end padding
                // for right-to-left layouts.
                val layoutDirection = LocalLayoutDirection.current
                ScrollableColumn(
                    modifier = Modifier
                        .clip(scrollShape)
                        .weight(1f)
                        .fillMaxSize(),
                    padding = padding,
                    scrollState = scrollState,
                ) {
                    // Minimum height equals the visible viewport of the scrollable column.
                    val stretch = if (fillViewportHeight) {
                        // heightIn sets only a minimum: the viewport rect height in pixels is
                        // converted to dp, so short content fills the visible area while taller
                        // content can still grow and scroll.
                        Modifier.heightIn(with(LocalDensity.current) {
                            LocalVerticalScrollableContentRect.current.height.toDp()
                        })
                    } else Modifier
                    // The header goes into the same stack as the content, so it scrolls away with
                    // the content instead of staying pinned.
                    PageContentStack(modifier = stretch, gap = contentGap) {
                        header?.invoke()
                        content()
                    }
                }
                // Reserved, not positioned over the scroll area: the dock row is part of the
                // Column, so the ScrollableColumn above it is weighted to whatever height is left.
                FadeInOut(
                    value = footer,
                    enter = FooterEnterTransition,
                    exit = FooterExitTransition,
                    onAnimationStart = onFooterToggle,
                ) { showFooter ->
                    val startPadding = padding.calculateStartPadding(layoutDirection)
                    // Start and end follow the page padding so the footer lines up with the
                    // scrolling content; top is zero so the footer sits directly under the scroll
                    // region.
                    val endPadding = padding.calculateEndPadding(layoutDirection)
                    val start = startPadding
                    val top = 0.unit
                    val end = endPadding
                    // The bottom inset is applied here rather than inside the scroll region, since
                    // the footer is the last row of the page.
                    val bottom = padding.calculateBottomPadding()
                    Column(modifier = Modifier.padding(PaddingValues(start, top, end, bottom))) {
                        // The divider is only drawn while the scrolling content overflows.
                        val overflows by remember {
                            // Compose reports maxValue as Int.MAX_VALUE until the scroll region
                            // has been measured, and as 0 when nothing overflows; the range
                            // excludes both, so maxValue 0 gives a transparent divider while 120
                            // gives a visible one.
                            derivedStateOf { scrollState.maxValue in 1..Int.MAX_VALUE - 1 }
                        }
                        Separator(
                            padding = FooterSeparatorPadding,
                            color = if (overflows) CrystalPalette.General.secondaryBorder.current
                            else Color.Transparent,
                        )
                        // The footer lambda handed to this block is invoked here, under the
                        // divider.
                        Box(contentAlignment = Alignment.TopStart) { showFooter() }
                    }
                }
            }
        }
    }

    /**
     * The grid twin of [Scrollable]: the header is a full-span item that scrolls with the items,
     * and the list host is [PageLazyGrid].
     */
    @Composable
    fun LazyGrid(
        modifier: Modifier = Modifier,
        header: @Composable (() -> Unit)? = null,
        background: ThemeColor = LocalIslandColor.current,
        maxColumnCount: Int = LocalPageGridStyle.current.maxColumnCount,
        minItemWidth: Dp = LocalPageGridStyle.current.minItemWidth,
        spacing: Dp = LocalPageGridStyle.current.spacing,
        contentPadding: PaddingValues = LocalPageGridStyle.current.contentPadding,
        state: LazyGridState = rememberLazyGridState(),
        content: LazyGridScope.() -> Unit,
    ) {
        if (header != null) {
            // Keyed on state so that a caller-supplied LazyGridState that changes gets a fresh
            // derived flag rather than one still watching the old state.
            val hidden by remember(state) { derivedStateOf { state.firstVisibleItemIndex > 0 } }
            ReportPageHeaderHidden(hidden = hidden)
        }
        PageLazyGrid(
            modifier = modifier,
            background = background,
            maxColumnCount = maxColumnCount,
            minItemWidth = minItemWidth,
            spacing = spacing,
            contentPadding = contentPadding,
            state = state,
        ) {
            if (header != null) {
                // Every key in a lazy grid must be unique, so items that content adds must not use
                // the key "page-header" while a header is present.
                fullSpanItem(key = "page-header") { header() }
            }
            content()
        }
    }

    /**
     * Empty-state page: an optional header at the top and, below it, an icon, a message and an
     * action centred in the remaining space; it keeps the surrounding island colour.
     */
    @Composable
    fun Empty(
        text: String,
        modifier: Modifier = Modifier,
        header: @Composable (() -> Unit)? = null,
        icon: @Composable (() -> Unit)? = null,
        action: @Composable (() -> Unit)? = null,
    ) {
        PageOuterIsland(modifier = modifier) {
            Column(modifier = Modifier.fillMaxSize().padding(PageChromeDefaults.contentPadding)) {
                header?.invoke()
                // weight(1f) makes this box take all height below the header, so the group is
                // centred in the space that remains rather than in the whole page.
                Box(modifier = Modifier.fillMaxSize().weight(1f), contentAlignment = Alignment.Center) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(EmptyStateGap),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        icon?.invoke()
                        Text(
                            text = text,
                            color = CrystalPalette.General.secondaryText.current,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.width(EmptyTextWidth)
                        )
                        action?.invoke()
                    }
                }
            }
        }
    }
}
