/*
 * Launches a child executable of an installed tool after a mouse action. The launch goes through
 * the statistics manager's openTool call, which records it as a child installed tool opening.
 * Launch failures are turned into a generic error shown by the list view model, and cancellation
 * is ignored.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import java.util.concurrent.CancellationException

internal class LaunchChildTool(
  private val statisticsManager: StatisticsManager,
  private val onToolLaunched: () -> Unit,
  private val remoteEnvironmentId: DevEnvironmentId?,
  private val toolState: InstalledToolViewState,
  private val windowId: String,
  private val toolsListViewModel: ToolsListViewModel,
  private val childTool: InstalledToolViewState.ChildTool
) {
  suspend operator fun invoke() {
    try {
      statisticsManager.openTool(
        FusEnums.UIGenerator.MOUSE,
        FusEnums.ToolType.CHILD_INSTALLED,
        {
          // The launch is passed as a lambda, so it runs inside openTool. Its exceptions reach the
          // catch blocks below only if openTool lets them through.
          toolsListViewModel.launchTool(childTool.executable, childTool.arguments, childTool.runAsMode)
        },
        onToolLaunched,
        remoteEnvironmentId,
        toolState.toolId,
        toolState.build,
        windowId
      )
    }
    catch (e: CancellationException) {
      // Cancellation is a regular flow, nothing to report
    }
    catch (e: ResultException) {
      // A ResultException is reported under the parent tool's name. An IllegalStateException below
      // uses the child's title instead. Both use the parent tool's version.
      toolsListViewModel.showGenericLaunchError(toolState.name, toolState.version, e)
    }
    catch (e: IllegalStateException) {
      toolsListViewModel.showGenericLaunchError(
        childTool.title, toolState.version, e
      )
    }
  }
}
