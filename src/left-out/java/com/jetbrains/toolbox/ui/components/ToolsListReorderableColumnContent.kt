/*
 * Renders every shown installed tool, followed by its child tools, as one column that can be
 * dragged to reorder, and routes launch and uninstall actions back to the view model. All inputs
 * come in through the constructor, and the composable invoke draws the entries. A launch click
 * calls onToolLaunching right away, then starts a coroutine in the given scope that runs the
 * launch helper. A click on a disabled tool shows an error through the view model instead.
 * Uninstall requests leave the class only by writing to the shared newUninstallingToolState.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.dragAndDrop.reorderableTarget
import org.jetbrains.crystal.traversal.traversalTarget

@Suppress("FunctionName")
internal class ToolsListReorderableColumnContent(
  private val shownInstalledTools: List<InstalledToolViewState>,
  private val toolsListViewModel: ToolsListViewModel,
  private val onboardingViewModel: OnboardingViewModel,
  private val isReorderingEnabled: Boolean,
  private val informationalOnboardingFulfilled: Boolean,
  private val firstInstalledEntryModelState: MutableState<InstalledToolViewState>,
  private val onToolLaunching: () -> Unit,
  private val scope: CoroutineScope,
  private val statisticsManager: StatisticsManager,
  private val onToolLaunched: () -> Unit,
  private val newUninstallingToolState: MutableState<NewToolUninstallInfo>,
) {

  @Composable
  operator fun invoke(reorderableColumnScope: ColumnScope) {
    shownInstalledTools.forEach {
      // Keying by channelId keeps each entry's remembered opening state with the same tool when
      // the list is reordered or filtered, rather than with a list position.
      key(it.channelId) {
        // The launch helper receives this state object itself, while InstalledTool receives only
        // its current value.
        val openingState = remember { mutableStateOf(false) }

        Column(
          modifier = Modifier.reorderableTarget(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
          // The onboarding hint appears only on the entry equal to firstInstalledEntryModelState,
          // and only while informational onboarding is unfulfilled.
          InstalledTool(
            model = it,
            toolsListViewModel = toolsListViewModel,
            onboardingViewModel = onboardingViewModel,
            isReorderingEnabled = isReorderingEnabled,
            openingState = openingState.value,
            showInformationalOnboarding = !informationalOnboardingFulfilled && firstInstalledEntryModelState.value == it,
            launchTool = { runAs, runInSplitMode ->
              if (it.isEnabled) {
                // This runs on the click itself, before the launch coroutine is scheduled.
                onToolLaunching()
                scope.launch {
                  ToolsListLaunchTool(
                    statisticsManager,
                    onToolLaunched,
                    toolsListViewModel,
                    it,
                    openingState,
                    runAs,
                    runInSplitMode
                  )
                }
              } else {
                // A disabled tool starts no coroutine and never triggers onToolLaunching; only the
                // error with its name and version is shown.
                toolsListViewModel.showDisabledToolLaunchError(it.name, it.version)
              }
            },
            modifier = Modifier.traversalTarget(),
            showUninstallDialog = remember {
              { uninstallInfo: NewToolUninstallInfo ->
                newUninstallingToolState.value = uninstallInfo
              }
            }
          )
          // Child tools sit inside the same reorderable target as their parent, so they move with
          // it when the list is reordered.
          it.childTools.forEach { childTool ->
            ChildTool(
              childToolState = childTool,
              navigateToChildTool = {
                if (!childTool.isEnabled) {
                  toolsListViewModel.showDisabledToolLaunchError(childTool.title)
                  // This returns from the navigateToChildTool lambda only, so onToolLaunching and
                  // the launch are skipped for disabled child tools.
                  return@ChildTool
                }
                onToolLaunching()
                scope.launch {
                  // Both the parent view state and the child are passed to the helper.
                  ToolsListLaunchChildTool(
                    statisticsManager,
                    onToolLaunched,
                    toolsListViewModel,
                    it,
                    childTool
                  )
                }
              },
              Modifier.traversalTarget()
            )
          }
        }
      }
    }
  }
}
