/*
 * Gathers SSH configurations imported from each installed IntelliJ-based tool and merges them so
 * that each user, host and port combination appears once. getConfigurations turns installed tools
 * from the tool manager's model into tool instances, skips tools whose configuration directory
 * cannot be resolved, and imports configurations from the rest. removeDuplicates folds these
 * per-tool lists into a map keyed by user, host and port, then regroups the surviving entries by
 * tool.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

class IntellijSshConfigManager(
    private val toolManager: ToolManager,
    private val importer: IntellijSshConfigImporter,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) {
    private fun toDiscriminator(configuration: IntellijImportedConfiguration) =
        ConfigDiscriminator(
            configuration.sshConfig.username,
            configuration.sshConfig.host,
            configuration.sshConfig.port
        )

    suspend fun getConfigurations(): List<IntellijImportedConfigurations> {
        val toolInstances = toolManager.model.value.values
            .filter { it.tool is InstalledTool }
            .mapNotNull { it.toToolInstanceOrNull() }
        val toolConfigPairs = toolInstances.mapNotNull { intellijTool ->
            val intellijConfigDir =
                intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(intellijTool)
            if (intellijConfigDir == null) {
                return@mapNotNull null
            }
            intellijTool to importer.import(intellijConfigDir)
        }
        return removeDuplicates(toolConfigPairs)
    }

    private fun removeDuplicates(toolConfigPairs: List<Pair<ToolInstance, List<IntellijImportedConfiguration>>>): List<IntellijImportedConfigurations> {
        val map = toolConfigPairs.fold(emptyMap<ConfigDiscriminator, Pair<ToolInstance, IntellijImportedConfiguration>>()) { acc, newEntry ->
            val (newTool, newConfigurations) = newEntry

            // A configuration already known from another tool is only replaced when that tool
            // is known not to have a newer major version than the current one.
            val discriminatorsToKeepAndNewConfigs = newConfigurations.map { toDiscriminator(it) to it }
                .filter { (discriminator, _) ->
                    acc[discriminator]?.let { existingEntry ->
                        val (existingTool, _) = existingEntry

                        // The existing tool counts as newer when its major version is greater, or
                        // when either major version is unknown, because a null result is not
                        // false. For example, existing 2023 against new 2022 keeps the existing
                        // entry, while equal versions let the later tool replace it.
                        val toolInMapNewer = existingTool.tool.majorVersion?.let { existingMajorVersion ->
                            newTool.tool.majorVersion?.let { newMajorVersion ->
                                existingMajorVersion > newMajorVersion
                            }
                        } != false
                        !toolInMapNewer
                    } ?: true
                }

            // Adding pairs to the map replaces entries with the same key, so a kept configuration
            // takes the key over from the earlier tool.
            acc + discriminatorsToKeepAndNewConfigs.map { (keptDiscriminator, keptNewConfig) ->
                keptDiscriminator to (newTool to keptNewConfig)
            }
        }
            .values
            .groupBy { (tool, _) -> tool }
            .map { (tool, toolConfigPairs) ->
                IntellijImportedConfigurations(
                    tool.tool.toolId,
                    "${tool.tool.toolId} ${tool.tool.versionName}",
                    toolConfigPairs.map { it.second }
                )
            }

        return map
    }

    /**
     * Key for duplicate detection; data class equality makes two configurations with the same
     * user, host and port collide in the map.
     */
    private data class ConfigDiscriminator(
        val user: String,
        val host: String,
        val port: Int
    )
}
