package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.PluginId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** A provider plugin as the plugins page lists it; [bundled] plugins come with the program. */
sealed interface PluginViewState {
    val id: PluginId
    val name: String
    val icon: Image
    val bundled: Boolean
    /** The install, update or removal running now, if any. */
    val actionProgress: ActionProgress?
}

data class InstalledPluginViewState(
    override val id: PluginId,
    override val name: String,
    val version: BuildNumber,
    override val icon: Image,
    override val bundled: Boolean,
    val vendor: String,
    override val actionProgress: ActionProgress?,
    /** The newer build the marketplace offers, if any. */
    val update: MarketplacePluginUpdate?,
) : PluginViewState {
    /** The provider the plugin adds, which has the plugin's id. */
    val devEnvironmentProviderId: DevEnvironmentProviderId get() = DevEnvironmentProviderId(id.value)
}

data class AvailablePluginViewState(
    override val id: PluginId,
    override val name: String,
    val description: PluginDescription,
    override val icon: Image,
    override val bundled: Boolean,
    override val actionProgress: ActionProgress?,
) : PluginViewState

data class PluginsListViewState(
    val installed: List<InstalledPluginViewState>,
    val available: List<AvailablePluginViewState>,
    private val loading: Boolean,
) {
    /** Some installed plugin has an update, so "update all" has work to do. */
    val updatesReadyToApply: Boolean get() = installed.any { it.update != null && it.actionProgress == null }

    fun isLoading(): Boolean = loading
}

internal fun InstalledPlugin.toViewState(progress: ActionProgress?, update: MarketplacePluginUpdate?) = InstalledPluginViewState(
    id = xmlId,
    name = name,
    version = version,
    icon = icon,
    bundled = builtin,
    vendor = description.organization?.name.orEmpty(),
    actionProgress = progress,
    update = update,
)

/** The plugins page: installed plugins with their updates, and the plugins that can be installed. */
class PluginsListViewModel(private val pluginManager: PluginManager, private val coroutineScope: CoroutineScope) {
    val state: StateFlow<PluginsListViewState> = combine(
        pluginManager.alreadyInstalledPlugins,
        pluginManager.availablePluginsForInstallation.onStart { emit(pluginManager.currentAvailablePluginsForInstallation()) },
        pluginManager.availablePluginUpdates.onStart { emit(emptyList()) },
        pluginManager.installationProgress,
        pluginManager.isLoading,
    ) { installed, available, updates, progress, loading ->
        PluginsListViewState(
            installed = installed.values.sortedBy { it.name }.map { plugin ->
                plugin.toViewState(progress[plugin.xmlId], updates.firstOrNull { it.xmlId == plugin.xmlId })
            },
            available = available.filter { it.xmlId !in installed }.map {
                AvailablePluginViewState(it.xmlId, it.name, it.description, it.icon, it.builtIn, progress[it.xmlId])
            },
            loading = loading,
        )
    }.stateIn(coroutineScope, SharingStarted.Eagerly, PluginsListViewState(emptyList(), emptyList(), loading = true))

    fun install(id: PluginId) {
        coroutineScope.launch { pluginManager.install(id) }
    }

    fun update(id: PluginId) {
        coroutineScope.launch { pluginManager.update(id) }
    }

    fun updateAll() {
        val ids = state.value.installed.filter { it.update != null && it.actionProgress == null }.map { it.id }
        coroutineScope.launch { ids.forEach { pluginManager.update(it) } }
    }

    fun uninstall(id: PluginId) {
        coroutineScope.launch { pluginManager.uninstall(id) }
    }
}
