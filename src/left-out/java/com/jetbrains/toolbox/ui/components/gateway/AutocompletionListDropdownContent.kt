/*
 * Renders autocompletion items in a scrollable dropdown capped at half the window height,
 * highlighting the selected index and passing item clicks to the supplied callback.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.ScrollableDropdownContent
import org.jetbrains.crystal.theme.MenuStyle

internal class AutocompletionListDropdownContent(
  private val windowSize: Size,
  private val menuStyle: MenuStyle,
  private val items: List<AutocompletionItem>,
  private val filter: String,
  private val selectedItemIndex: Int,
  private val onItemClick: (onItemResult: () -> Unit) -> Unit,
) {

  @Composable
  operator fun ColumnScope.invoke() {
    ScrollableDropdownContent(
      maxHeight = (windowSize.height / 2).dp,
      modifier = Modifier.padding(menuStyle.paddingValues),
    ) {
      items.forEachIndexed { index, item ->
        key(item.text) {
          if (index == 0 && item is AutocompletionDelimiter) {
            // A leading delimiter is only shown when it carries a description.
            if (!item.description.isNullOrBlank()) {
              item.content(false)
            }
          }
          else {
            item.content(
              filter,
              selectedItemIndex == index,
              { onItemResult -> onItemClick(onItemResult ?: {}) },
            )
          }
        }
      }
    }
  }
}
