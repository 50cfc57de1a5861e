/*
 * Remembers a callback that calls updateAll on the view model, rebuilt only when the view model
 * instance changes.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

@Composable
internal fun rememberToolsListUpdateAllAction(toolsListViewModel: ToolsListViewModel) =
    remember(toolsListViewModel) { { toolsListViewModel.updateAll() } }
