/*
 * Fades a body in and out that offers to apply pending tool updates. The body is visible only
 * while the filter is empty and at least one installed tool has an update ready to apply and is
 * idle. Reading installedToolsState.value inside invoke makes the visibility follow changes to the
 * list.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.animations.FastFadeInOut

@Suppress("FunctionName")
internal class ToolsListUpdateFadeContent(
  private val filter: String,
  private val installedToolsState: State<List<InstalledToolViewState>>,
  private val i18n: I18n,
  private val toolsListViewModel: ToolsListViewModel,
  private val statisticsManager: StatisticsManager,
) {

  @Composable
  operator fun invoke() {
    // The comparison with true treats a tool with no updateItem as not ready.
    FastFadeInOut(
      isVisible = filter.isEmpty() && installedToolsState.value.any { it.updateItem?.isReadyToApply() == true && it.isIdle() },
      body = ToolsListFadeBody(i18n, toolsListViewModel, statisticsManager)
    )
  }
}
