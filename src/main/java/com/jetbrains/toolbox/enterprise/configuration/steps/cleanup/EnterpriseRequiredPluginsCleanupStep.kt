/*
 * Deletes the plugin folders that enterprise settings installed into an IntelliJ-based tool, then
 * strips the enterprise required-plugin data from the instance through
 * EnterpriseToolInstanceUpdater. A channel without an enterprise extension is returned unchanged.
 * A non-IntelliJ channel skips the disk work but still goes through the updater.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps.cleanup

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import org.tinylog.kotlin.Logger

class EnterpriseRequiredPluginsCleanupStep(
    private val fileSystem: FileSystem,
    private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) : EnterpriseToolConfigurationStep {

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        val channelEnterpriseExtension =
            enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)
                ?: return toolInstance

        toolInstance.channel.intellij
            ?: return enterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance)
        channelEnterpriseExtension.enterpriseInstalledPlugins.forEach { pluginInfo ->
            val pluginsDirPath =
                intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return@forEach
            val unpackedPluginFolderName = pluginInfo.unpackedPluginFolderName
            // A plugin without an unpacked folder name gives a null path, so nothing is deleted
            // for it.
            val pluginDir = unpackedPluginFolderName?.let { pluginsDirPath.resolve(it) }
            // A deletion failure is only logged, so the remaining plugins are still processed and
            // the updater still runs.
            try {
                if (pluginDir != null && fileSystem.exists(pluginDir)) {
                    fileSystem.deleteRecursively(pluginDir)
                }
            } catch (e: Exception) {
                Logger.error(e, "Can't delete installed TBE plugin from $pluginDir")
            }
        }
        // Runs even when some folders could not be deleted, so the instance always loses its
        // enterprise required-plugin data here.
        return enterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance)
    }
}
