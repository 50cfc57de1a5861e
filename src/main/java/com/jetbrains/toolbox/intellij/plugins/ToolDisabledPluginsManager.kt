package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Reads and writes the list of plugins disabled in the tools it [matches].
 */
interface ToolDisabledPluginsManager {
    fun matches(toolInstance: ToolInstance): Boolean

    suspend fun getDisabledPluginsIds(toolInstance: ToolInstance): List<PluginId>

    suspend fun saveDisabledPluginsIds(toolInstance: ToolInstance, ids: List<PluginId>)

    suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance)
}
