/*
 * Brings an IDE's disabled_plugins.txt in line with enterprise plugin policy, then records that
 * policy on the tool instance's channel. It reads the current IDE list, removes the plugin ids to
 * enable, and adds the ids to disable. Each entry is applied only if it is forced or was absent
 * from the lists stored by the previous run, so earlier policy entries are not reapplied. It then
 * rewrites the file and returns a copied ToolInstance that carries the new lists.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.plugins.getIntelliJConfigDirectory
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.io.use
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class EnterpriseDisabledPluginsManagerImpl(private val fileSystem: FileSystem) : EnterpriseDisabledPluginsManager {
    /**
     * Updates the disabled plugins file and writes the enterprise disabled plugins state if needed
     */
    override fun updateEnterpriseDisabledPluginsIfRequired(
        toolInstance: ToolInstance,
        options: ToolV2?
    ): ToolInstance {
        // With no options or no disabled-plugin section, neither the file nor the instance
        // changes.
        val disabledPlugins = options?.disabledPlugins ?: let {
            Logger.debug("No custom disabled plugins for $toolInstance")
            return toolInstance
        }
        val channelSettings: Channel = toolInstance.channel
        // A tool without an IntelliJ config directory has no file to manage, so the instance is
        // returned unchanged.
        val disabledPluginsPath = getDisabledPluginsPath(toolInstance) ?: return toolInstance
        val currentIdeDisabledPluginsFile = disabledPluginsPath
        val actualIdeDisabledPluginIds: Set<String> = getActualDisabledPluginIds(currentIdeDisabledPluginsFile)
        val toWrite: MutableSet<String> = actualIdeDisabledPluginIds.toMutableSet()
        val toEnable = getPluginsToEnable(channelSettings, disabledPlugins.notDisabled)
        // Enabling runs before disabling, so an id in both lists ends up disabled; for example,
        // file {a, b}, enable a, disable c gives {b, c}.
        toEnable.forEach {
            toWrite.removeIf { model -> model == it.value }
        }

        val toDisable = getPluginsToDisable(channelSettings, disabledPlugins.disabled)
        toDisable.forEach {
            toWrite.add(it.value)
        }

        // Creating the config directory first lets the sink succeed on a first run, before the IDE
        // has created it.
        fileSystem.createDirectories(currentIdeDisabledPluginsFile.parent!!)
        fileSystem.sink(currentIdeDisabledPluginsFile).buffer().use {
            // The whole file is replaced with one id per line, in set order and with no trailing
            // newline.
            it.writeUtf8(toWrite.joinToString("\n"))
        }

        // The full incoming lists are stored, not just the filtered entries, so the next run's
        // filters compare against them.
        return writeEnterpriseDisabledPluginsState(toolInstance, disabledPlugins)
    }

    /**
     * Failures are logged rather than thrown, so callers continue even if the file stays.
     */
    override fun removeDisabledPluginsFile(toolInstance: ToolInstance) {
        val disabledPluginsPath = getDisabledPluginsPath(toolInstance) ?: return
        try {
            if (fileSystem.exists(disabledPluginsPath)) {
                fileSystem.delete(disabledPluginsPath)
            }
        } catch (e: Throwable) {
            Logger.error(e, "Unable to remove '$disabledPluginsPath'")
        }
    }

    /**
     * Lines are trimmed, blanks dropped and duplicates merged, and any read failure, such as a
     * missing file, gives an empty set.
     */
    private fun getActualDisabledPluginIds(currentDisabledPluginsFile: Path): Set<String> {
        return runCatching {
            fileSystem.source(currentDisabledPluginsFile).buffer().use {
                it.readUtf8()
            }.lines()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toSet()
        }.getOrDefault(emptySet())
    }

    private fun getPluginsToEnable(
        channel: Channel?,
        notDisabledPlugins: List<EnterpriseSetting>
    ): List<EnterpriseSetting> {
        // Example: if the stored list is [x] and the incoming list is [x, y], only y is returned,
        // unless x is marked forced.
        val previousTbeNotDisabledPlugins = channel?.enterprise?.enterpriseNotDisabledPlugins?.toSet() ?: emptySet()
        return notDisabledPlugins.filter { it.forced || !previousTbeNotDisabledPlugins.contains(it) }
    }

    private fun getPluginsToDisable(
        settings: Channel?,
        disabledPlugins: List<EnterpriseSetting>
    ): List<EnterpriseSetting> {
        val previousTbeDisabledPlugins = settings?.enterprise?.enterpriseDisabledPlugins?.toSet() ?: emptySet()
        return disabledPlugins.filter { it.forced || !previousTbeDisabledPlugins.contains(it) }
    }

    private fun writeEnterpriseDisabledPluginsState(
        toolInstance: ToolInstance,
        disabledPluginOptions: DisabledPluginOptionsV2
    ): ToolInstance {
        val channel = toolInstance.channel
        // Only EnterpriseChannelExtension entries are replaced, so a channel without one keeps no
        // record and every entry counts as new next time.
        val newChannelExtensions = channel.extensions.map {
            if (it is EnterpriseChannelExtension) {
                it.copy(
                    enterpriseDisabledPlugins = disabledPluginOptions.disabled,
                    enterpriseNotDisabledPlugins = disabledPluginOptions.notDisabled
                )
            } else {
                it
            }
        }
        return toolInstance.copy(
            channel = channel.copy(
                extensions = newChannelExtensions
            )
        )
    }

    private fun getDisabledPluginsPath(toolInstance: ToolInstance): Path? {
        return getIntelliJConfigDirectory(toolInstance.tool)?.resolve("disabled_plugins.txt")
    }
}
