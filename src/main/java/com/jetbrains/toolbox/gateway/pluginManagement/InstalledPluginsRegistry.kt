/*
 * Holds the loaded plugins as a state flow mapping id to plugin, which changes only through
 * update.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.InstalledPlugin
import com.jetbrains.toolbox.platform.tools.PluginId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The plugins that are loaded now, by id. */
class InstalledPluginsRegistry {
    private val _plugins = MutableStateFlow<Map<PluginId, InstalledPlugin>>(emptyMap())
    val plugins: StateFlow<Map<PluginId, InstalledPlugin>> = _plugins.asStateFlow()

    fun update(transform: (Map<PluginId, InstalledPlugin>) -> Map<PluginId, InstalledPlugin>) {
        // The lock makes read, transform and write one step, so two concurrent updates can't drop
        // each other's change.
        synchronized(this) { _plugins.value = transform(_plugins.value) }
    }
}
