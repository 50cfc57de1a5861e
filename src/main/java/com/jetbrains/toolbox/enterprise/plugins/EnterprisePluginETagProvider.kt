/*
 * Returns the ETag that the enterprise settings record for a plugin, but only when that plugin's
 * unpacked folder is present and non-empty in the tool instance's plugins directory. Settings are
 * looked up by the instance's channel, and the first installed-plugin entry with a matching ID
 * wins. A missing piece yields null: no settings, no matching plugin, no plugins path, no folder
 * name, or a folder that cannot be listed.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterprisePluginETagProvider(
    private val fileSystem: FileSystem,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) {

    suspend fun getETag(toolInstance: ToolInstance, pluginId: PluginId): String? {
        val enterprisePluginSettings = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)
        val plugins = enterprisePluginSettings?.enterpriseInstalledPlugins ?: return null
        val plugin = plugins.firstOrNull { enterprisePlugin ->
            enterprisePlugin.pluginId == pluginId
        } ?: return null

        val pluginsPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return null
        val pluginDir = plugin.unpackedPluginFolderName?.let { pluginsPath.resolve(it) } ?: return null
        // listOrNull gives null rather than throwing when the folder does not exist or cannot be
        // listed.
        val pluginDirContents = pluginDir.let { fileSystem.listOrNull(it) }

        // An existing but empty folder counts as absent, so it yields null just like a missing
        // one.
        val pluginExist = pluginDirContents?.isNotEmpty() ?: false
        return if (pluginExist) plugin.eTag else null
    }

}
