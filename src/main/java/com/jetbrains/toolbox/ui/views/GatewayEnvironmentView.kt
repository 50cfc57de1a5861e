/*
 * Builds the environment page from four flows collected as Compose state, so any change to the
 * tools, settings, self-update data or environment state recomposes the page and rebuilds the tab
 * items. One item is built per GatewayEnvironmentTab entry, in declaration order, so an entry's
 * ordinal is its index in the TabSwitch. The selection both reads and writes the caller's
 * MutableState, which keeps the caller and the tab row on the same open tab.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Loader
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.gateway.ThrowableMessageContent
import com.jetbrains.toolbox.ui.components.layout.views.ViewOld
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.projects.ProjectsList
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.ui.views.settings.AppSettingsList
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.TabSwitchItemTitleImpl

/**
 * A remote environment's page under its name and a link back: its tools, its projects and its settings, one tab each. [openTabObservable] holds the
 * open tab, so the screen can be opened on any of them; the tools and settings tabs wait for the environment's
 * connection, and the tools tab shows why it failed (with Reconnect and troubleshooting) while it is in Error.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun GatewayEnvironmentView(
    viewModel: DevEnvironmentViewModel,
    projectList: ProjectListViewModel,
    toolsList: StateFlow<ToolsListViewModel?>,
    settingsPageModel: StateFlow<SettingsViewModel?>,
    selfUpdateData: StateFlow<SelfUpdateViewModel?>,
    openTabObservable: MutableState<GatewayEnvironmentTab>,
    osIntegrationManager: OSIntegrationManager,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalI18n.current
    // Null until the environment's tools list exists; until then the Tools tab shows a loader.
    val tools by toolsList.collectAsState()
    val settings by settingsPageModel.collectAsState()
    val selfUpdate by selfUpdateData.collectAsState()
    val environment by viewModel.state.collectAsState()
    // The map keeps the order of entries, so tabs[i] belongs to entries[i]. For example, Settings,
    // the third entry, is index 2.
    val tabs = GatewayEnvironmentTab.entries.map { tab ->
        when (tab) {
            GatewayEnvironmentTab.Tools -> TabSwitchItemTitleImpl(i18n.tr("Tools"), scrollable = false) {
                // The error shows only when the description is Error and the agent is also in
                // Error. An Error description with any other agent state falls through to the
                // tools list or the loader.
                val error = (environment.description as? EnvironmentDescription.Error)?.takeIf { environment.agent == StandardAgentState.Error }
                error?.let { ThrowableMessageContent(it.error, environmentViewModel = viewModel, restartAction = viewModel::reconnect) }
                    ?: tools?.let { ToolsList(it) } ?: Loader()
            }
            GatewayEnvironmentTab.Projects -> TabSwitchItemTitleImpl(i18n.tr("Projects"), scrollable = false) { ProjectsList(projectList) }
            // An empty PaddingValues() gives the settings content no inner padding. The other two
            // tabs leave contentPadding at its default.
            GatewayEnvironmentTab.Settings -> TabSwitchItemTitleImpl(i18n.tr("Settings"), scrollable = false, contentPadding = PaddingValues()) {
                AppSettingsList(viewModel, settings, selfUpdate)
            }
        }
    }
    @Suppress("DEPRECATION")
    ViewOld(ViewTitle(environment.name.notr()), contentModifier = modifier) {
        // Clicking index 1 stores entries[1], Projects, into openTabObservable. The next
        // recomposition reads its ordinal 1 back as the selected index.
        TabSwitch(
            items = tabs,
            selectedTabIndex = openTabObservable.value.ordinal,
            onSwitch = { index, _ -> openTabObservable.value = GatewayEnvironmentTab.entries[index] },
        )
    }
}
