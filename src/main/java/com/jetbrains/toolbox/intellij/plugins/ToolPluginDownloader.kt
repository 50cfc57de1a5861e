package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.tools.model.InstalledTool

/**
 * Downloads and unpacks a plugin archive for the tools it [matches].
 */
interface ToolPluginDownloader {
    fun matches(tool: InstalledTool): Boolean

    suspend fun downloadZippedPlugin(pluginDownloadData: PluginDownloadData, eTag: String?): PluginDownloadResult
}
