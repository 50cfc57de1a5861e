/*
 * Lays out a view's content as a column, passing ViewContentVerticalGap to SpacedColumn and
 * running the caller's content with a ViewScope receiver.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.SpacedColumn

internal val ViewContentVerticalGap = 1.unit

@Composable
internal fun ViewLayout(
  modifier: Modifier = Modifier,
  content: @Composable ViewScope.() -> Unit,
) {
  SpacedColumn(ViewContentVerticalGap, modifier, content = { ViewScope().content() })
}
