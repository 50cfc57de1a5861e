package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The about page of one plugin; [alreadyInstalled] hides its install button. */
data class AboutPluginViewState(val availablePlugin: AvailablePluginViewState, val alreadyInstalled: Boolean)

/** The about page of plugin [pluginId]: what the marketplace or the installed copy says about it, and installing it. */
class AboutPluginViewModel(
    private val pluginId: PluginId,
    initial: AboutPluginViewState,
    private val pluginManager: PluginManager,
    private val coroutineScope: CoroutineScope,
) {
    val state: StateFlow<AboutPluginViewState> = combine(
        pluginManager.availablePluginsForInstallation.onStart { emit(pluginManager.currentAvailablePluginsForInstallation()) },
        pluginManager.alreadyInstalledPlugins,
        pluginManager.installationProgress,
    ) { available, installed, progress ->
        val installedPlugin = installed[pluginId]
        val plugin = available.firstOrNull { it.xmlId == pluginId }?.let {
            AvailablePluginViewState(it.xmlId, it.name, it.description, it.icon, it.builtIn, progress[pluginId])
        } ?: installedPlugin?.let {
            AvailablePluginViewState(it.xmlId, it.name, it.description, it.icon, it.builtin, progress[pluginId])
        } ?: initial.availablePlugin
        AboutPluginViewState(plugin, alreadyInstalled = installedPlugin != null)
    }.stateIn(coroutineScope, SharingStarted.Eagerly, initial)

    fun install() {
        coroutineScope.launch { pluginManager.install(pluginId) }
    }
}
