/*
 * Suspending contract that installs one plugin's archive for a tool instance and returns a Path.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

interface IntellijPluginInstaller {

    suspend fun installPlugin(toolInstance: ToolInstance, pluginId: PluginId, pluginArchive: Path): Path
}
