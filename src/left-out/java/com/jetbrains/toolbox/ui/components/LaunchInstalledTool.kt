/*
 * Launches an installed tool under the given run-as mode. The view model's launch call goes to the
 * statistics manager as a lambda, with mouse as the event source and an installed tool as the
 * type.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

internal suspend fun launchInstalledTool(
    statisticsManager: StatisticsManager,
    onToolLaunched: () -> Unit,
    toolsListViewModel: ToolsListViewModel,
    toolState: InstalledToolViewState,
    runAs: RunAsMode
) {
    statisticsManager.openTool(
        defaultEventSource = FusEnums.UIGenerator.MOUSE,
        toolType = FusEnums.ToolType.INSTALLED,
        openTool = { toolsListViewModel.launchTool(toolState, runAs = runAs) },
        onToolLaunched = onToolLaunched
    )
}
