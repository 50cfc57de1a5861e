/*
 * Launches a child tool of an installed tool by handing the view model's launch call to the
 * statistics manager as a lambda. The event source is given as mouse and the tool type as a child
 * installed tool.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

internal suspend fun launchChildTool(
    statisticsManager: StatisticsManager,
    onToolLaunched: () -> Unit,
    toolsListViewModel: ToolsListViewModel,
    childTool: InstalledToolViewState.ChildTool
) {
    // The launch runs only when openTool invokes this lambda, and onToolLaunched is passed through
    // unchanged.
    statisticsManager.openTool(
        defaultEventSource = FusEnums.UIGenerator.MOUSE,
        toolType = FusEnums.ToolType.CHILD_INSTALLED,
        openTool = { toolsListViewModel.launchTool(childTool) },
        onToolLaunched = onToolLaunched
    )
}
