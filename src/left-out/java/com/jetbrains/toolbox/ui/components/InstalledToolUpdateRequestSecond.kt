/*
 * Has the same body as rememberInstalledToolUpdateRequest: it remembers a callback that calls
 * updateApplication with the view model and tool state, and rebuilds it only when either key
 * changes.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

@Composable
internal fun rememberInstalledToolUpdateRequestSecond(toolsListViewModel: ToolsListViewModel, toolState: InstalledToolViewState) =
    remember(toolsListViewModel, toolState) { { updateApplication(toolsListViewModel, toolState) } }
