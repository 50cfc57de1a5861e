package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.platform.tools.PluginId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import okio.Path

/** The provider plugins: installed ones, those the marketplace offers, their updates, and installing them. */
interface PluginManager {
    val alreadyInstalledPlugins: StateFlow<Map<PluginId, InstalledPlugin>>
    val availablePluginsForInstallation: Flow<List<AvailablePlugin>>
    val availablePluginUpdates: Flow<List<MarketplacePluginUpdate>>
    val installationProgress: StateFlow<Map<PluginId, ActionProgress>>
    val isLoading: StateFlow<Boolean>

    /** The plugins on offer right now; empty before the marketplace answered. */
    fun currentAvailablePluginsForInstallation(): List<AvailablePlugin> = emptyList()
    operator fun get(id: PluginId): InstalledPlugin?
    suspend fun awaitInitialLoading()
    suspend fun install(pluginXmlId: PluginId)
    /** Installs the plugin unpacked in [directory]. */
    suspend fun install(directory: Path)
    suspend fun update(pluginXmlId: PluginId)
    suspend fun reload(id: PluginId)
    suspend fun uninstall(id: PluginId)
}
