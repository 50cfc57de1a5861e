/*
 * Implements PluginManager with no plugins behind it: each query answers with an empty list or
 * map, false or null, and the install, update, uninstall and reload calls return without doing
 * anything.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.common.ActionProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import com.jetbrains.toolbox.platform.tools.PluginId

class DummyPluginManager : PluginManager {
  /**
   * None of these state flows is ever written to, so each collector sees only its initial empty
   * value.
   */
  override val alreadyInstalledPlugins: StateFlow<Map<PluginId, InstalledPlugin>> =
    MutableStateFlow(emptyMap<PluginId, InstalledPlugin>())

  override val availablePluginsForInstallation: StateFlow<List<AvailablePlugin>> =
    MutableStateFlow(emptyList())

  override val availablePluginUpdates: Flow<List<MarketplacePluginUpdate>> =
    MutableStateFlow(emptyList())

  override fun currentAvailablePluginsForInstallation(): List<AvailablePlugin> {
    return emptyList()
  }

  override val isLoading: StateFlow<Boolean> = MutableStateFlow(false)

  /**
   * Returns at once, since isLoading stays false and there is no loading to wait for.
   */
  override suspend fun awaitInitialLoading() {
    // not implemented
  }

  /**
   * Gives null for every id, in line with the always-empty alreadyInstalledPlugins map.
   */
  override fun get(id: PluginId): InstalledPlugin? {
    return null
  }

  override suspend fun install(pluginXmlId: PluginId) {
    // not implemented
  }

  override suspend fun install(directory: Path) {
    // not implemented
  }

  override suspend fun update(pluginXmlId: PluginId) {
    // not implemented
  }

  override suspend fun uninstall(id: PluginId) {
    // not implemented
  }

  override suspend fun reload(id: PluginId) {
    // not implemented
  }

  override val installationProgress: StateFlow<Map<PluginId, ActionProgress>> =
    MutableStateFlow(emptyMap<PluginId, ActionProgress>())
}
