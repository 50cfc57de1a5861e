package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit

/**
 * A column whose children stand [spacing] apart.
 */
@Composable
fun SpacedColumn(
    spacing: Dp = 0.dp,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier, Arrangement.spacedBy(spacing), horizontalAlignment, content)
}

/**
 * A row whose children stand [spacing] apart.
 */
@Composable
fun SpacedRow(
    spacing: Dp = 0.dp,
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable RowScope.() -> Unit,
) {
    Row(modifier, Arrangement.spacedBy(spacing), verticalAlignment, content)
}

/**
 * Empty horizontal room of [width].
 */
@Composable
fun HSpacer(width: Dp) {
    Spacer(Modifier.width(width))
}

/**
 * Empty vertical room of [dimension].
 */
@Composable
fun VSpacer(dimension: Dp) {
    Spacer(Modifier.height(dimension))
}

/**
 * A row of elements [spacing] apart, aligned by the text baseline by default.
 */
@Composable
fun HorizontalZebra(
    spacing: Dp = 0.dp,
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable HorizontalZebraScope.() -> Unit,
) {
    Row(modifier, Arrangement.spacedBy(spacing), verticalAlignment) {
        HorizontalZebraScopeImpl(this).content()
    }
}

/**
 * A column of elements [spacing] apart.
 */
@Composable
fun VerticalZebra(
    spacing: Dp = 0.dp,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable VerticalZebraScope.() -> Unit,
) {
    Column(modifier, Arrangement.spacedBy(spacing), horizontalAlignment) {
        VerticalZebraScopeImpl(this).content()
    }
}

private class HorizontalZebraScopeImpl(row: RowScope) : HorizontalZebraScope, RowScope by row

private class VerticalZebraScopeImpl(column: ColumnScope) : VerticalZebraScope, ColumnScope by column

/**
 * Places content that has no text (an icon, a control) on the row's text baseline, its parts side
 * by side and centred on each other: its bottom sits on the baseline, unless the content's first
 * part has a baseline of its own.
 */
@Composable
fun RowScope.alignedByBaseline(content: @Composable () -> Unit) {
    Layout(content, Modifier.alignByBaseline()) { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints) }
        val width = placeables.sumOf { it.width }
        val height = placeables.maxOfOrNull { it.height } ?: 0
        val first = placeables.firstOrNull()
        val baseline = first?.get(FirstBaseline)?.takeIf { it != androidx.compose.ui.layout.AlignmentLine.Unspecified }?.plus((height - first.height) / 2) ?: height
        layout(width, height, mapOf(FirstBaseline to baseline, LastBaseline to baseline)) {
            var x = 0
            placeables.forEach { it.placeRelative(x, (height - it.height) / 2); x += it.width }
        }
    }
}

/**
 * The mark drawn on an avatar or icon by [WithBadge].
 */
enum class Badge { None, Progress, Active, Error, Notification, Warning }

/**
 * The corner of the content where a [Badge] sits.
 */
enum class BadgeAlignment {
    TopStart, TopEnd, BottomStart, BottomEnd;

    fun toAlignment(): Alignment = when (this) {
        TopStart -> Alignment.TopStart
        TopEnd -> Alignment.TopEnd
        BottomStart -> Alignment.BottomStart
        BottomEnd -> Alignment.BottomEnd
    }
}

/** A share of the width a layout is given, in hundredths. */
@JvmInline
value class Percent(val value: Int)

fun percent(value: Int): Percent = Percent(value)

/**
 * A row of elements that stand [spacing] of the row's available width apart.
 */
@Composable
fun HorizontalZebra(
    spacing: Percent,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Layout(content, modifier) { measurables, constraints ->
        val gap = if (constraints.hasBoundedWidth) constraints.maxWidth * spacing.value / 100 else 0
        val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        val width = (placeables.sumOf { it.width } + gap * (placeables.size - 1).coerceAtLeast(0))
            .coerceIn(constraints.minWidth, constraints.maxWidth)
        val height = (placeables.maxOfOrNull { it.height } ?: 0).coerceIn(constraints.minHeight, constraints.maxHeight)
        layout(width, height) {
            var x = 0
            placeables.forEach { it.placeRelative(x, 0); x += it.width + gap }
        }
    }
}

/** Vertical layout helpers. */
object V {
    /** Empty vertical room of [units] layout units. */
    @Composable
    fun Space(units: Float) {
        VSpacer(units.toDouble().unit)
    }
}
