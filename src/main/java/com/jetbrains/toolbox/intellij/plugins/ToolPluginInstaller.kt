package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Puts an unpacked plugin into the plugins directory of the tools it [matches]; gives the installed plugin's
 * directory, or null when nothing was installed.
 */
interface ToolPluginInstaller {
    fun matches(tool: InstalledTool): Boolean

    suspend fun installPlugin(toolInstance: ToolInstance, pluginId: PluginId, pluginPath: Path?): Path?
}
