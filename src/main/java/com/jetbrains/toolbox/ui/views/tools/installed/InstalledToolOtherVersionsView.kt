/*
 * Renders the screen that lists a tool's other versions and lets the user install or cancel them.
 * The shown code passes renderRemoteEnvironmentModel two builders for the view model: one from
 * ToolViewManager and one from a manager and scope. It then receives the resulting view model in
 * its content lambda. The content collects the view model's state and hands availableVersions to
 * ToolVersionsGrid. Cancel and install callbacks go back to the same view model, and each install
 * is logged as a usage counter before it starts.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.renderRemoteEnvironmentModel
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId

/**
 * Stateless renderer; all per-screen inputs come from the Screen.NewToolVersions passed to render.
 */
class InstalledToolOtherVersionsView(
    private val toolViewManager: ToolViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager,
) : UiRenderer<Screen.NewToolVersions> {

    @Composable
    override fun render(data: Screen.NewToolVersions) {
        renderRemoteEnvironmentModel(
            data,
            environmentViewManagerFactory,
            snackbarManager,
            {
                // Both builders use the same toolId and toolName from the screen data; only the
                // second gets a manager and coroutine scope.
                toolViewManager.getToolVersionsViewModel(
                    data.toolId,
                    data.toolName
                )
            },
            { manager, scope ->
                manager.getAvailableVersionView(
                    data.toolId,
                    data.toolName,
                    scope
                )
            },
            data.title
        ) { viewModel ->

            CompositionLocalProvider(LocalRemoteEnvironmentId provides data.devEnvironmentId) {
                View(data) {
                    // Composition locals are read here in composable scope, because the
                    // onItemInstall callback later runs outside composition and can only use these
                    // captured values.
                    val statisticsManager = LocalStatisticsManager.current
                    val windowId = LocalWindowId.current.name
                    // Delegated collectAsState recomposes this block whenever the view model emits
                    // a new state.
                    val uiState by viewModel.state.collectAsState()
                    scrollableArea {
                        section.list {
                            val versions = uiState.availableVersions
                            val isRemote = viewModel.isRemote
                            ToolVersionsGrid(
                                toolVersions = versions,
                                isRemote = isRemote,
                                onItemCancel = { toolVersion, _ ->
                                    toolVersion.channelId?.let { viewModel.cancel(it) }
                                },
                                onItemInstall = { toolVersion, generator, isUnmanaged ->
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                                        action =
                                            if (isUnmanaged) FusEnums.UIAction.INSTALL_AN_UNMANAGED_INSTANCE else FusEnums.UIAction.INSTALL
                                        // `this.` is required because the lambda parameter
                                        // generator shadows the log builder's property; the same
                                        // holds for windowId below.
                                        this.generator = generator
                                        tool = toolVersion.toolId
                                        build = toolVersion.buildNumber
                                        source = FusEnums.UISource.OTHER_VERSIONS
                                        this.windowId = windowId
                                    }
                                    viewModel.install(toolVersion.distributionId, toolVersion.toolName, isUnmanaged)
                                }
                            )
                        }
                    }
                }

            }
        }
    }
}
