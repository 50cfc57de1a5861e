/*
 * A single shared function value forwards drag-reorder source and target indices straight to the
 * view model.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

internal object NewToolsListReorderTools : (ToolsListViewModel, Int, Int) -> Unit {
    override fun invoke(toolsListViewModel: ToolsListViewModel, fromIndex: Int, toIndex: Int) {
        toolsListViewModel.reorderTools(fromIndex, toIndex)
    }
}
