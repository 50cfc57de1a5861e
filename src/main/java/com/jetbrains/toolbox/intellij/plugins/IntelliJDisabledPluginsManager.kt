/*
 * Suspending contract for reading, saving and removing disabled plugin ids, each call keyed by a
 * tool instance; removal takes no id list.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance

interface IntelliJDisabledPluginsManager {

    suspend fun getDisabledPluginsIds(toolInstance: ToolInstance): List<PluginId>

    suspend fun saveDisabledPluginsIds(toolInstance: ToolInstance, pluginIds: List<PluginId>)

    suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance)
}
