/*
 * Builds scrollable columns for view content in two forms. ViewScrollableArea clips the column to
 * a shape and wraps the content in a SpacedColumn that uses the same gap as ViewLayout, with a
 * ViewScrollableAreaScope receiver. ViewSectionScrollableArea passes its modifier unclipped, adds
 * a content modifier, and runs the content directly in the column with a
 * ViewSectionScrollableAreaScope receiver.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
internal fun ViewScrollableArea(
  modifier: Modifier = Modifier,
  padding: PaddingValues = PaddingValues(),
  contentAlignment: Alignment = Alignment.TopStart,
  scrollState: ScrollState = rememberScrollState(),
  shape: androidx.compose.ui.graphics.Shape = islandShape,
  content: @Composable ViewScrollableAreaScope.() -> Unit,
) {
  // The shape clip is chained after the caller's modifier. A caller that needs to control the
  // scroll position passes its own scrollState; otherwise rememberScrollState keeps one position
  // across recompositions.
  ScrollableColumn(
    modifier = modifier
      .clip(shape),
    padding = padding,
    scrollState = scrollState,
    content = {
      SpacedColumn(ViewContentVerticalGap) { ViewScrollableAreaScope().content() }
    },
  )
}

// This scrollable area is coupled with the sections.
@Composable
internal fun ViewSectionScrollableArea(
  modifier: Modifier = Modifier,
  padding: PaddingValues = PaddingValues(),
  contentModifier: Modifier = Modifier,
  contentAlignment: Alignment = Alignment.TopStart,
  scrollState: ScrollState = rememberScrollState(),
  content: @Composable ViewSectionScrollableAreaScope.() -> Unit,
) {
  ScrollableColumn(
    modifier = modifier,
    padding = padding,
    contentModifier = contentModifier,
    scrollState = scrollState,
    content = { ViewSectionScrollableAreaScope().content() },
  )
}
