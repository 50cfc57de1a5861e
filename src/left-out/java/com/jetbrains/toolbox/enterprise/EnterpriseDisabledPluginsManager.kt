/*
 * Reconciles a tool instance's disabled_plugins.txt, which sits in the IDE configuration
 * directory, with enterprise policy lists of plugins to disable and plugins to keep enabled.
 * filterOutDisabledPluginsToApply reads the current file and removes the ids the policy wants
 * enabled. It then adds the ids to disable, skipping settings already recorded on the channel
 * unless they are forced, and returns a FilteringResult. applyDisabledPlugins writes a list such
 * as Changes.disabledPlugins to the file. It then returns a copied ToolInstance whose
 * EnterpriseChannelExtension records the policy, and the caller must keep that copy for later
 * filtering to skip applied settings. removeDisabledPluginsFile deletes the file. Each public
 * method logs and falls back when the configuration directory cannot be resolved.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal class EnterpriseDisabledPluginsManager(
    private val fileSystem: FileSystem,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) {
    sealed class FilteringResult {
        data object MissingDisabledPluginsFile : FilteringResult()
        data object NoChanges : FilteringResult()
        /**
         * Holds the complete id list to write, plus only those settings that actually altered the
         * file's contents.
         */
        data class Changes(
            val disabledPlugins: List<String>,
            val enterpriseDisabledPlugins: List<EnterpriseSetting>,
            val enterpriseNotDisabledPlugins: List<EnterpriseSetting>
        ) : FilteringResult()
    }

    /**
     * Merges the disabled and not disabled plugins from the new updated policy with the plugins currently disabled
     * in the IDE-specific config location and reports the resulting changes, if any.
     */
    suspend fun filterOutDisabledPluginsToApply(
        toolInstance: ToolInstance,
        disabledPlugins: DisabledPluginOptionsV2
    ): FilteringResult {
        val channel = toolInstance.channel

        // An unresolvable location is reported before the empty-policy check, so it wins even when
        // the policy is empty.
        val currentIdeDisabledPluginsFile = getDisabledPluginsPath(toolInstance) ?: run {
            Logger.warn(
                "Can't filter out disabled plugins to apply. Disabled plugins file location can not be determined for " +
                    toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)
            )
            return FilteringResult.MissingDisabledPluginsFile
        }
        if (disabledPlugins.disabled.isEmpty() && disabledPlugins.notDisabled.isEmpty()) return FilteringResult.NoChanges

        val actualIdeDisabledPluginIds = getActualDisabledPluginIds(currentIdeDisabledPluginsFile)
        val toWrite = actualIdeDisabledPluginIds.toMutableSet()

        val enterpriseNotDisabledPluginsToApply = mutableListOf<EnterpriseSetting>()

        // The enable pass runs first, so disable wins on a conflict. With file {a} and a in both
        // lists, a is removed and then re-added, toWrite equals {a}, and the result is NoChanges.
        for (pluginToEnable in getPluginsToEnable(channel, disabledPlugins.notDisabled)) {
            // A setting is recorded only if it changed the set; enabling a plugin that is not in
            // the file is silently skipped.
            if (toWrite.contains(pluginToEnable.value)) {
                toWrite.remove(pluginToEnable.value)
                enterpriseNotDisabledPluginsToApply.add(pluginToEnable)
            }
        }

        val enterpriseDisabledPluginsToApply = mutableListOf<EnterpriseSetting>()

        for (pluginToDisable in getPluginsToDisable(channel, disabledPlugins.disabled)) {
            if (!toWrite.contains(pluginToDisable.value)) {
                toWrite.add(pluginToDisable.value)
                enterpriseDisabledPluginsToApply.add(pluginToDisable)
            }
        }

        // The comparison uses set equality, so line order and duplicate lines in the file never
        // count as a change.
        if (toWrite == actualIdeDisabledPluginIds) return FilteringResult.NoChanges

        // toMutableSet keeps insertion order, so existing file ids come first, followed by newly
        // disabled ids in policy order.
        return FilteringResult.Changes(
            disabledPlugins = toWrite.toList(),
            enterpriseDisabledPlugins = enterpriseDisabledPluginsToApply,
            enterpriseNotDisabledPlugins = enterpriseNotDisabledPluginsToApply
        )
    }

    suspend fun applyDisabledPlugins(
        toolInstance: ToolInstance,
        disabledPlugins: List<String>,
        enterpriseDisabledPlugins: DisabledPluginOptionsV2
    ): ToolInstance {
        val currentIdeDisabledPluginsFile = getDisabledPluginsPath(toolInstance) ?: run {
            Logger.warn(
                "Can't apply disabled plugins. Disabled plugins file location can not be determined for " +
                    toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)
            )
            // The file is left untouched, but both recorded enterprise lists on the channel are
            // cleared.
            return writeEnterpriseDisabledPluginsState(toolInstance, emptyList(), emptyList())
        }
        // The path is built as a directory plus a file name, so it always has a parent.
        val path = currentIdeDisabledPluginsFile.parent!!

        fileSystem.createDirectories(path)
        // The whole file is overwritten with newline-separated ids and no trailing newline; an
        // empty list writes an empty file.
        fileSystem.write(currentIdeDisabledPluginsFile, false) { writeUtf8(disabledPlugins.joinToString("\n")) }
        Logger.info("Applied the following disabled plugins $disabledPlugins to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")

        // Records the full policy lists passed in, not just the applied subset, so the next filter
        // run skips them unless they are forced.
        return writeEnterpriseDisabledPluginsState(
            toolInstance,
            enterpriseDisabledPlugins.disabled,
            enterpriseDisabledPlugins.notDisabled
        )
    }

    suspend fun removeDisabledPluginsFile(toolInstance: ToolInstance) {
        val path = getDisabledPluginsPath(toolInstance) ?: run {
            Logger.warn("Can't remove disabled plugins file of ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)} as it's location can not be determined.")
            return
        }
        // Deletion failures are logged rather than propagated to the caller.
        try {
            if (fileSystem.exists(path)) fileSystem.delete(path)
        } catch (throwable: Throwable) {
            Logger.error(throwable, "Unable to remove '$path'")
        }
    }

    /**
     * A missing or unreadable file yields an empty set, and blank or padded lines are normalized
     * away.
     */
    private fun getActualDisabledPluginIds(currentDisabledPluginsFile: Path) = runCatching {
        fileSystem.read(currentDisabledPluginsFile) { readUtf8() }.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
    }.getOrDefault(emptySet())

    private fun getPluginsToEnable(channel: Channel, notDisabledPlugins: List<EnterpriseSetting>): List<EnterpriseSetting> {
        val enterprise = channel.enterprise
        val previousTbeNotDisabledPlugins = enterprise?.enterpriseNotDisabledPlugins?.toSet() ?: emptySet()
        // Matching relies on EnterpriseSetting equality. If the channel has no enterprise data,
        // every setting passes the filter.
        return notDisabledPlugins.filter { it.forced || !previousTbeNotDisabledPlugins.contains(it) }
    }

    private fun getPluginsToDisable(
        channel: Channel,
        disabledPlugins: List<EnterpriseSetting>
    ): List<EnterpriseSetting> {
        val enterprise = channel.enterprise
        val previousTbeDisabledPlugins = enterprise?.enterpriseDisabledPlugins?.toSet() ?: emptySet()
        // Mirrors getPluginsToEnable, but compares against the previously recorded disabled
        // settings.
        return disabledPlugins.filter { it.forced || !previousTbeDisabledPlugins.contains(it) }
    }

    private fun writeEnterpriseDisabledPluginsState(
        toolInstance: ToolInstance,
        disabled: List<EnterpriseSetting>,
        notDisabled: List<EnterpriseSetting>
    ): ToolInstance {
        val channel = toolInstance.channel
        // Only EnterpriseChannelExtension entries are replaced. A channel without one gets an
        // unchanged extension list inside the copy.
        val extensions = channel.extensions.map {
            when (it) {
                is EnterpriseChannelExtension -> it.copy(
                    enterpriseDisabledPlugins = disabled,
                    enterpriseNotDisabledPlugins = notDisabled
                )

                else -> it
            }
        }
        val updatedChannel = channel.copy(extensions = extensions)
        return toolInstance.copy(channel = updatedChannel)
    }

    /**
     * Returns null when the resolver cannot determine a configuration directory.
     */
    private suspend fun getDisabledPluginsPath(toolInstance: ToolInstance) = intellijDirectoriesPathResolver
        .resolveConfigurationDirectoryPath(toolInstance)
        ?.resolve("disabled_plugins.txt")
}
