/*
 * Launches an installed tool by channel id and tool id after a mouse action. The launch is wrapped
 * in a statistics openTool call that records it as an installed tool opening. The caller's run-as
 * mode and optional split-mode flag are forwarded to the view model unchanged. Launch failures
 * become a generic error naming the tool.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import java.util.concurrent.CancellationException

internal class LaunchTool(
  private val statisticsManager: StatisticsManager,
  private val onToolLaunched: () -> Unit,
  private val remoteEnvironmentId: DevEnvironmentId?,
  private val toolState: InstalledToolViewState,
  private val windowId: String,
  private val toolsListViewModel: ToolsListViewModel,
  private val runAs: RunAsMode,
  private val runInSplitMode: Boolean?,
) {
  suspend operator fun invoke() {
    try {
      statisticsManager.openTool(
        FusEnums.UIGenerator.MOUSE,
        FusEnums.ToolType.INSTALLED,
        {
          // runInSplitMode is nullable, so a null value reaches launchTool as null rather than
          // being defaulted to false here.
          toolsListViewModel.launchTool(toolState.channelId, toolState.toolId, runAs = runAs, runInSplitMode = runInSplitMode)
        },
        onToolLaunched,
        remoteEnvironmentId, toolState.toolId, toolState.build, windowId
      )
    }
    catch (e: CancellationException) {
      // Cancellation is a regular flow, nothing to report
    }
    catch (e: ResultException) {
      // Cancellation is handled above without a message, so only ResultException and
      // IllegalStateException reach the user. Both are reported under the tool's name and version.
      toolsListViewModel.showGenericLaunchError(toolState.name, toolState.version, e)
    }
    catch (e: IllegalStateException) {
      toolsListViewModel.showGenericLaunchError(toolState.name, toolState.version, e)
    }
  }
}
