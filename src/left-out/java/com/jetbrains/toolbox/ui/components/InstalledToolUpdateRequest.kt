/*
 * Remembers a no-argument callback that calls updateApplication with the given view model and tool
 * state, and rebuilds it only when either of those keys changes.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

@Composable
internal fun rememberInstalledToolUpdateRequest(toolsListViewModel: ToolsListViewModel, toolState: InstalledToolViewState) =
    remember(toolsListViewModel, toolState) { { updateApplication(toolsListViewModel, toolState) } }
