package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.components.ChildTool
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.dragAndDrop.reorderableTarget
import org.jetbrains.crystal.traversal.traversalTarget

// Composable content of the installed-tools list: the fade-in section shown
// when updates are ready, the reorderable column of installed tools with their
// child tools, and the launch, uninstall, update and install handlers they use.

@Composable
private fun RowScope.FilteredToolsContent(
  filter: String,
  installedTools: List<InstalledToolViewState>,
  statisticsManager: StatisticsManager,
  windowId: String,
  toolsListViewModel: ToolsListViewModel,
) {
  // Shown only without a filter and while some idle tool has an update ready to apply
  FastFadeInOut(
    filter.isEmpty() && installedTools.any {
      // The "== true" check treats a tool with no update item as not ready.
      it.updateItem?.isReadyToApply() == true && it.isIdle
    }
  ) {
    UpdateAllToolsButton(
      statisticsManager = statisticsManager,
      windowId = windowId,
      toolsListViewModel = toolsListViewModel,
    )
  }
}

private fun launchReorder(
  scope: CoroutineScope,
  toolsListViewModel: ToolsListViewModel,
  fromIndex: Int,
  toIndex: Int,
) {
  // The indexes are passed unchanged; the reorder itself runs in the given scope.
  scope.launch(block = ToolsListReorder(toolsListViewModel, fromIndex, toIndex))
}

private fun launchTool(
  toolState: InstalledToolViewState,
  toolsListViewModel: ToolsListViewModel,
  onToolLaunching: () -> Unit,
  toolLaunchCoroutineScope: CoroutineScope,
  statisticsManager: StatisticsManager,
  onToolLaunched: () -> Unit,
  remoteEnvironmentId: DevEnvironmentId,
  windowId: String,
  runAs: RunAsMode,
  runInSplitMode: Boolean?,
) {
  // A disabled tool returns here before onToolLaunching, so the caller never sees a launch start
  // that won't happen.
  if (!toolState.isEnabled) {
    toolsListViewModel.showDisabledToolLaunchError(
      toolId = toolState.name, toolVersion = toolState.version
    )
    return
  }
  // The callback runs at once, before the launch coroutine is started, so the caller can react
  // before any launch work happens.
  onToolLaunching()
  toolLaunchCoroutineScope.launch(
    block = ToolLaunch(
      statisticsManager = statisticsManager,
      onToolLaunched = onToolLaunched,
      remoteEnvironmentId = remoteEnvironmentId,
      toolState = toolState,
      windowId = windowId,
      toolsListViewModel = toolsListViewModel,
      runAs = runAs,
      runInSplitMode = runInSplitMode
    )
  )
}

private fun requestUninstall(
  toolState: InstalledToolViewState,
  uninstallToolChannelId: MutableState<ChannelId?>,
) {
  // This only records which channel to uninstall; a later request replaces the earlier one, and
  // nothing is uninstalled here.
  uninstallToolChannelId.value = toolState.channelId
}

private fun requestContinueUpdate(
  toolState: InstalledToolViewState,
  continueUpdateChannelId: MutableState<ChannelId?>,
) {
  // This only records which channel to continue updating; a later request replaces the earlier
  // one.
  continueUpdateChannelId.value = toolState.channelId
}

private fun installTool(
  toolsListViewModel: ToolsListViewModel,
  toolState: InstalledToolViewState,
  onToolInstalling: () -> Unit,
  info: NewToolInstallUnmanagedInfo,
) {
  // The version comes from the unmanaged-install info, not from the installed state, and
  // installInAnyCase forces the install.
  toolsListViewModel.install(
    toolId = toolState.toolId,
    toolName = toolState.name,
    toolVersion = info.stableVersionName,
    latestBuildNumber = info.latestBuildNumber,
    installInAnyCase = true
  )
  onToolInstalling()
}

/**
 * Reorderable rows of installed tools, each followed by its child tools.
 */
@Composable
private fun ColumnScope.ReorderableToolsColumn(
  shownInstalledTools: List<InstalledToolViewState>,
  toolsListViewModel: ToolsListViewModel,
  isReorderingEnabled: Boolean,
  onToolLaunching: () -> Unit,
  toolLaunchCoroutineScope: CoroutineScope,
  statisticsManager: StatisticsManager,
  onToolLaunched: () -> Unit,
  remoteEnvironmentId: DevEnvironmentId,
  windowId: String,
  onToolInstalling: () -> Unit,
  currentlyOpening: State<Set<ChannelId>>,
  uninstallToolChannelId: MutableState<ChannelId?>,
  continueUpdateChannelId: MutableState<ChannelId?>,
) {
  // Keying on channelId keeps each row's composition state with its tool when the list is
  // reordered, rather than with its position.
  shownInstalledTools.forEach { toolState ->
    key(toolState.channelId) {

      Column(
        modifier = Modifier.reorderableTarget()
      ) {
        // Reading the state's value here makes this row recompose whenever the set of opening
        // channels changes.
        val isOpening = toolState.channelId in currentlyOpening.value

        InstalledTool(
          state = toolState,
          toolsListViewModel = toolsListViewModel,
          isReadyToReorder = isReorderingEnabled,
          isOpening = isOpening,
          modifier = Modifier.traversalTarget(),
          onOptionsLaunch = { runAs, splitMode ->
            launchTool(
              toolState = toolState,
              toolsListViewModel = toolsListViewModel,
              onToolLaunching = onToolLaunching,
              toolLaunchCoroutineScope = toolLaunchCoroutineScope,
              statisticsManager = statisticsManager,
              onToolLaunched = onToolLaunched,
              remoteEnvironmentId = remoteEnvironmentId,
              windowId = windowId,
              runAs = runAs,
              runInSplitMode = splitMode
            )
          },
          showUninstallDialog = { requestUninstall(toolState, uninstallToolChannelId) },
          continueUpdateDialog = { requestContinueUpdate(toolState, continueUpdateChannelId) },
          installMissingTool = { info -> installTool(toolsListViewModel, toolState, onToolInstalling, info) },
        )

        // The click lambda is remembered with every value it captures as a key, so a new parent
        // state, scope or callback rebuilds it instead of leaving the child to launch with stale
        // values.
        toolState.childTools.forEach { state ->
          val onChildToolClick: () -> Unit = remember(
            state,
            toolsListViewModel,
            onToolLaunching,
            toolLaunchCoroutineScope,
            statisticsManager,
            onToolLaunched,
            remoteEnvironmentId,
            toolState,
            windowId
          ) {
            onClick@{
              // A disabled child reports only its title and returns before onToolLaunching, so the
              // launching callback never fires for it.
              if (!state.isEnabled) {
                toolsListViewModel.showDisabledToolLaunchError(state.title)
                return@onClick
              }

              onToolLaunching()
              toolLaunchCoroutineScope.launch(
                block = ChildToolLaunch(
                  statisticsManager = statisticsManager,
                  onToolLaunched = onToolLaunched,
                  remoteEnvironmentId = remoteEnvironmentId,
                  parentState = toolState,
                  windowId = windowId,
                  toolsListViewModel = toolsListViewModel,
                  state = state,
                )
              )
            }
          }
          ChildTool(
            state = state,
            onClick = onChildToolClick,
            modifier = Modifier.traversalTarget(),
          )
        }
      }
    }
  }
}
