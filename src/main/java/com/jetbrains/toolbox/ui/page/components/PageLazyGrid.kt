/*
 * Lays out page content as a lazy vertical grid inside a clipped outer page island, choosing a
 * fixed column count from the width that is actually available. PageLazyGrid wraps the grid in
 * ProvidePageLazyGridColumnCount, which measures the width, runs computeColumnCount and publishes
 * the result through a composition local. The grid then reads that local, so the provider must sit
 * above any reader. Style defaults come from LocalPageGridStyle, and fullSpanItem adds items that
 * cover a whole row.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.components.gateway.LocalIslandColor
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Fallback style used when no provider overrides it; every style parameter of PageLazyGrid and
 * ProvidePageLazyGridColumnCount defaults from this local.
 */
val LocalPageGridStyle: ProvidableCompositionLocal<PageGridStyle> = compositionLocalOf {
    PageGridStyle(3, 35.25.unit, 2.unit, PageChromeDefaults.contentPadding)
}

/**
 * Has no usable default: reading it without an enclosing ProvidePageLazyGridColumnCount throws, so
 * the count is never silently wrong.
 */
val LocalPageLazyGridColumnCount: ProvidableCompositionLocal<Int> = compositionLocalOf {
    error("LocalPageLazyGridColumnCount read outside PageLazyGrid")
}

/**
 * Page-level lazy grid inside the outer page island. The column count follows the available
 * width, limited by [maxColumnCount] and [minItemWidth].
 */
@Composable
fun PageLazyGrid(
    modifier: Modifier = Modifier,
    background: ThemeColor = LocalIslandColor.current,
    maxColumnCount: Int = LocalPageGridStyle.current.maxColumnCount,
    minItemWidth: Dp = LocalPageGridStyle.current.minItemWidth,
    spacing: Dp = LocalPageGridStyle.current.spacing,
    contentPadding: PaddingValues = LocalPageGridStyle.current.contentPadding,
    shape: RoundedCornerShape = PageChromeDefaults.shape,
    state: LazyGridState = rememberLazyGridState(),
    content: LazyGridScope.() -> Unit,
) {
    // The clip is applied before the caller's modifier, so anything that modifier draws stays
    // inside the rounded shape.
    PageOuterIsland(
        modifier = Modifier
            .clip(shape)
            .then(modifier),
        background = background,
        shape = shape,
    ) {
        // Receives the same spacing and padding that the grid uses, so the computed count matches
        // the grid's real layout.
        ProvidePageLazyGridColumnCount(
            minItemWidth = minItemWidth,
            maxColumnCount = maxColumnCount,
            spacing = spacing,
            contentPadding = contentPadding,
        ) {
            VerticalScrollable(
                rememberScrollbarAdapter(state),
                Modifier.fillMaxSize(),
            ) {
                // A fixed count, recomputed whenever the width changes, is used here; spacing
                // applies in both directions.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(LocalPageLazyGridColumnCount.current),
                    modifier = Modifier.fillMaxSize(),
                    state = state,
                    contentPadding = contentPadding,
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalArrangement = Arrangement.spacedBy(spacing),
                    content = content,
                )
            }
        }
    }
}

/**
 * Derives the [GridCells.Fixed] column count from the width available to [content] and provides
 * it through [LocalPageLazyGridColumnCount].
 */
@Composable
fun ProvidePageLazyGridColumnCount(
    minItemWidth: Dp = LocalPageGridStyle.current.minItemWidth,
    maxColumnCount: Int = LocalPageGridStyle.current.maxColumnCount,
    spacing: Dp = LocalPageGridStyle.current.spacing,
    contentPadding: PaddingValues = LocalPageGridStyle.current.contentPadding,
    content: @Composable () -> Unit,
) {
    // BoxWithConstraints exposes maxWidth, and content recomposes with a new count when the
    // incoming width constraint changes.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val layoutDirection = LocalLayoutDirection.current
        // Start and end padding are resolved for the current layout direction, so right-to-left
        // layouts subtract the correct sides.
        val availableWidth = maxWidth -
            contentPadding.calculateStartPadding(layoutDirection) -
            contentPadding.calculateEndPadding(layoutDirection)
        val density = LocalDensity.current
        // The values are rounded to whole pixels so the column calculation uses integer division.
        val columnCount = with(density) {
            computeColumnCount(
                availableWidthPx = availableWidth.roundToPx(),
                spacingPx = spacing.roundToPx(),
                maxColumnCount = maxColumnCount,
                minItemWidthPx = minItemWidth.roundToPx(),
            )
        }
        CompositionLocalProvider(LocalPageLazyGridColumnCount provides columnCount) {
            content()
        }
    }
}

/**
 * Adds [content] as an item that always claims the entire row.
 */
fun LazyGridScope.fullSpanItem(
    key: Any? = null,
    contentType: Any? = null,
    content: @Composable LazyGridItemScope.() -> Unit,
) {
    // maxLineSpan equals the current column count, so the item takes the whole row whatever count
    // is in effect.
    item(
        key = key,
        span = { GridItemSpan(maxLineSpan) },
        contentType = contentType,
        content = content,
    )
}

/**
 * n columns fit when n*minItemWidth + (n-1)*spacing <= width, which gives n <=
 * (width+spacing)/(minItemWidth+spacing). Example: width 1000, spacing 20 and min width 300 give
 * 1020/320 = 3. The result is then clamped to at least 1, even when the area is narrower than one
 * item, and at most maxColumnCount.
 */
fun computeColumnCount(
    availableWidthPx: Int,
    spacingPx: Int,
    maxColumnCount: Int,
    minItemWidthPx: Int,
): Int = ((availableWidthPx + spacingPx) / (minItemWidthPx + spacingPx)).coerceIn(1, maxColumnCount)

// The names callers import for these locals
@get:JvmName("localPageLazyGridColumnCountAlias")
val localPageLazyGridColumnCount get() = LocalPageLazyGridColumnCount
