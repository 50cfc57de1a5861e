/*
 * Resolves an IntelliJ-based install's plugins directory by reading its VM options file through
 * LegacyVmOptionsManager, preferring the idea.plugins.path system property over the platform
 * default.
 */
package com.jetbrains.toolbox.intellij.plugin

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.feed.logic.getDefaultPluginsDirectory
import com.jetbrains.toolbox.intellij.vmoptions.LegacyVmOptionsManager
import okio.Path
import okio.Path.Companion.toPath

class IntellijPluginManager(
    private val legacyVmOptionsManager: LegacyVmOptionsManager
) {
    fun resolvePluginsPath(item: LocalFeedItem): Path {
        // Items without IntelliJ platform data fail here, before the VM options file is read.
        val intelliJPlatform = item.feedItem.intelliJPlatform ?: error("This is not an IntelliJ based IDE: ${this}")

        val vmOptionEditor = legacyVmOptionsManager.createEditor(
            legacyVmOptionsManager.getVmOptionsPath(item)
        )

        val pluginPathProp = vmOptionEditor.getSystemProperty("idea.plugins.path")
        // A missing or blank property value falls back to the platform's default plugins
        // directory.
        val pluginPathStr = pluginPathProp?.value
            ?.takeIf { it.isNotBlank() }
            ?: intelliJPlatform.defaultConfigDirectories.getDefaultPluginsDirectory()

        return pluginPathStr.toPath().also { p ->
            check(p.toFile().path.isNotBlank()) {
                "Failed to resolve plugins directory for $this"
            }
        }
    }
}
