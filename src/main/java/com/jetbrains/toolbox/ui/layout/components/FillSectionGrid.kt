package com.jetbrains.toolbox.ui.layout.components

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
 * Style configuration for the fill-section grids.
 */
data class FillSectionGridStyle(
    val maxColumnCount: Int,
    val minCardSize: Dp,
    val spacing: Dp,
    val contentPadding: PaddingValues,
)

/** Style consumed by section grids unless a call site overrides part of it. */
val LocalFillSectionGridStyle = compositionLocalOf {
    FillSectionGridStyle(3, 35.25.unit, 2.unit, FillSectionDefaults.contentPadding)
}

/**
 * Pure column-count solver for fill-sections.
 *
 * Solve `n*minCardSize + (n-1)*spacing = availableWidth`, then floor and coerce
 * into `[1, maxColumnCount]`. `available + spacing` makes the n-th card add as
 * its tile + the preceding gap (the (n-1) gaps lead them).
 *
 * Pure Int math — no Dp/density.
 *
 * @param availableWidthPx grid width minus horizontal contentPadding, in px.
 * @param spacingPx the gap between adjacent cards, in px.
 * @param maxColumnCount design cap on the number of columns.
 * @param minCardSizePx the minimum card tile width, in px.
 */
internal fun computeColumnCount(
    availableWidthPx: Int,
    spacingPx: Int,
    maxColumnCount: Int,
    minCardSizePx: Int,
): Int {
    // Integer division floors, so n cards and n-1 gaps always fit. Example: 1000px available, 20px
    // spacing, 300px cards gives 1020 / 320 = 3 (3*300 + 2*20 = 940); a fourth would need 1260.
    // minCardSizePx + spacingPx must be positive, or this divides by zero.
    val fitted = (availableWidthPx + spacingPx) / (minCardSizePx + spacingPx)
    // Never below one column, even when the width is negative or smaller than one card, so a lone
    // card may be narrower than minCardSize. maxColumnCount must be at least 1, or coerceIn
    // throws.
    return fitted.coerceIn(1, maxColumnCount)
}

/**
 * The shared column count for the fill-sections, provided via
 * [ProvideFillSectionColumnCount]. There is no default: reading it outside a
 * [FillSectionGrid] (or without the provider) throws.
 */
internal val LocalFillSectionColumnCount = compositionLocalOf<Int> {
    // There is no sensible fallback count, so a read outside the provider fails at once instead of
    // laying cards out with a guessed count.
    error("LocalFillSectionColumnCount read outside FillSectionGrid")
}

/**
 * The shared fill-section chrome + scrolling [LazyVerticalGrid]: a
 * [FillSectionChrome] clipped to [shape], hosting a vertical-only
 * [rememberScrollbarAdapter]+[VerticalScrollable]. The column count is derived
 * by [computeColumnCount] and exposed via [LocalFillSectionColumnCount] before
 * [content] so each card can read it.
 */
@Composable
fun FillSectionGrid(
    modifier: Modifier = Modifier,
    background: ThemeColor = LocalIslandColor.current,
    maxColumnCount: Int = LocalFillSectionGridStyle.current.maxColumnCount,
    minCardSize: Dp = LocalFillSectionGridStyle.current.minCardSize,
    spacing: Dp = LocalFillSectionGridStyle.current.spacing,
    contentPadding: PaddingValues = LocalFillSectionGridStyle.current.contentPadding,
    shape: RoundedCornerShape = FillSectionDefaults.shape,
    state: LazyGridState = rememberLazyGridState(),
    content: LazyGridScope.() -> Unit,
) {
    // The clip comes first in the chain, so whatever the caller's modifier draws is cut to the
    // shape.
    FillSectionChrome(
        modifier = Modifier.clip(shape).then(modifier),
        background = background,
        shape = shape,
    ) {
        // This wraps the grid so that LocalFillSectionColumnCount is already provided when it is
        // read below.
        ProvideFillSectionColumnCount(
            minCardSize = minCardSize,
            maxColumnCount = maxColumnCount,
            spacing = spacing,
            contentPadding = contentPadding,
        ) {
            VerticalScrollable(
                rememberScrollbarAdapter(state),
                Modifier.fillMaxSize(),
            ) {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(LocalFillSectionColumnCount.current),
                    modifier = Modifier.fillMaxSize(),
                    state = state,
                    contentPadding = contentPadding,
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalArrangement = Arrangement.spacedBy(spacing),
                    content = { content() },
                )
            }
        }
    }
}

/**
 * Computes the shared column count from the available content width and provides
 * it via [LocalFillSectionColumnCount], then renders [content].
 */
@Composable
fun ProvideFillSectionColumnCount(
    minCardSize: Dp = LocalFillSectionGridStyle.current.minCardSize,
    maxColumnCount: Int = LocalFillSectionGridStyle.current.maxColumnCount,
    spacing: Dp = LocalFillSectionGridStyle.current.spacing,
    contentPadding: PaddingValues = LocalFillSectionGridStyle.current.contentPadding,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val direction = LocalLayoutDirection.current
        // Only horizontal padding is removed, because the grid applies the same contentPadding. If
        // the padding exceeds maxWidth, the result is negative and yields one column.
        val availableWidth = maxWidth - contentPadding.calculateStartPadding(direction) -
            contentPadding.calculateEndPadding(direction)
        val density = LocalDensity.current
        val columnCount = with(density) {
            computeColumnCount(
                availableWidthPx = availableWidth.roundToPx(),
                spacingPx = spacing.roundToPx(),
                maxColumnCount = maxColumnCount,
                minCardSizePx = minCardSize.roundToPx(),
            )
        }
        CompositionLocalProvider(LocalFillSectionColumnCount provides columnCount) {
            content()
        }
    }
}

/**
 * A grid-wide (full-span) item, for a section's full-bleed header/footer/divider.
 */
fun LazyGridScope.fullSpanItem(
    key: Any? = null,
    contentType: Any? = null,
    content: @Composable LazyGridItemScope.() -> Unit,
) {
    // maxLineSpan is the row's full column count, so this item fills the row whatever the count
    // is.
    item(key = key, span = { GridItemSpan(maxLineSpan) }, contentType = contentType, content = content)
}
