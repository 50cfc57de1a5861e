/*
 * Gives a view's content lambda a receiver that carries a ViewSections instance and a
 * scrollableArea helper. The helper forwards its arguments to ViewScrollableArea but fixes the
 * padding to an empty PaddingValues, so areas opened from this scope add no padding of their own.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.islandShape

// This is the max text width of a section column.
internal val ViewSectionScrollableAreaMaxTextWidth: Dp = 87.5.unit

internal class ViewScope : HasSeparator {

  /**
   * A fresh instance comes with every ViewScope, and ViewLayout builds a new ViewScope each time
   * its content lambda runs.
   */
  val section = ViewSections()

  @Composable
  fun scrollableArea(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    scrollState: ScrollState = rememberScrollState(),
    shape: androidx.compose.ui.graphics.Shape = islandShape,
    content: @Composable ViewScrollableAreaScope.() -> Unit,
  ) {
    ViewScrollableArea(
      modifier = modifier,
      padding = PaddingValues(),
      contentAlignment = contentAlignment,
      scrollState = scrollState,
      shape = shape,
      content = content,
    )
  }
}
