/*
 * Shows a tool's versions in a scrollable grid and passes the grid's cancel and install callbacks
 * to the view model. The view model's state is collected so that each new version list recomposes
 * the grid. Each install is first logged as a statistics event and then handed to the view model.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel

@Composable
fun ViewScope.OtherVersions(viewModel: ToolVersionsViewModel) {
    val statisticsManager = LocalStatisticsManager.current

    val uiState by viewModel.state.collectAsState()
    scrollableArea {
        section.list {
            ToolVersionsGrid(uiState.versions, viewModel.isRemote(), cancelInstall = { installedVersion, _ ->
                installedVersion.channelId?.let {
                    viewModel.cancel(it)
                }
            }, install = { installedVersion, generator, isUnmanaged ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                    // The same unmanaged flag chooses the logged action and is passed on to the
                    // install call.
                    action = if (isUnmanaged) FusEnums.UIAction.INSTALL_AN_UNMANAGED_INSTANCE else FusEnums.UIAction.INSTALL
                    this.generator = generator
                    tool = installedVersion.toolId
                    build = installedVersion.buildNumber
                    source = FusEnums.UISource.OTHER_VERSIONS
                }
                viewModel.install(installedVersion.distributionId, installedVersion.toolName, isInstallAnUnmanagedInstance = isUnmanaged)
            })
        }
    }
}
