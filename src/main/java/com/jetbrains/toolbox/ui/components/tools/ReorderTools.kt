/*
 * Moves one entry in the tools list from fromIndex to toIndex by delegating the whole reorder to
 * the list view model.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

internal class ReorderTools(
  private val toolsListViewModel: ToolsListViewModel,
  private val fromIndex: Int,
  private val toIndex: Int
) {
  suspend operator fun invoke() {
    toolsListViewModel.reorderTools(fromIndex, toIndex)
  }
}
