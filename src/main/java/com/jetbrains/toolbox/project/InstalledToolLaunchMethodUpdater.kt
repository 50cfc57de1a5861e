/*
 * Builds ranked launch methods that open a project in an installed tool. The flow combines the
 * ordered list of installed channels with the current catalog version of available tools into one
 * snapshot, and the base updater passes that snapshot to getLaunchMethods. A file-system project
 * with managed tool sources gets methods for its recorded channels and for installed tools that
 * match or supersede a source's tool. A VCS repository gets methods for installed tools that have
 * an IntelliJ extension, ranked by their position in the ordered list.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.asVersionValues
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull
import com.jetbrains.toolbox.util.getOrderedTools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

class InstalledToolLaunchMethodUpdater(
    toolManager: ToolManager,
    private val toolsFacade: AvailableToolsFacade,
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<InstalledToolLaunchMethodUpdater.ExternalState>(coroutineScope) {

    /**
     * A new snapshot is emitted when either the tool list or the catalog version changes. The
     * ordered tools are copied into a List so that ExternalState keeps their order.
     */
    override val externalStateFlow: Flow<ExternalState> = combine(
        toolManager.getOrderedTools(settingsManager).map { it.toList() },
        toolsFacade.observeAvailableToolsVersion().asVersionValues()
    ) { installedTools, currentAvailableToolsVersion ->
        ExternalState(installedTools, currentAvailableToolsVersion)
    }

    override val order: Int = 2

    /**
     * toolsVersion later serves as the minimum catalog version when tool info is queried, so
     * supersede data is never older than this snapshot.
     */
    data class ExternalState(
        val orderedTools: List<Pair<ChannelId, ChannelState>>,
        val toolsVersion: Long,
    )

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: ExternalState
    ): List<LaunchMethodWithPriority> {
        val (installedTools, toolsVersion) = externalState

        if (project is FileSystemProject) {
            val toolSources = sources.filterIsInstance<ManagedToolProjectSource>().toSet()
            if (toolSources.isNotEmpty()) {
                // Maps each installed tool's ToolId to the set of ToolIds it supersedes. When the
                // query returns null, the map is empty and only exact tool matches produce
                // SIMILAR_METHOD_USED entries.
                val supersedes =
                    toolsFacade.tools.queryToolsInfoOrNull(
                        ToolPredicate.ByToolId(installedTools.map { it.second.tool.toolId }.toSet()),
                        AvailableToolsVersion.Min(toolsVersion)
                    )
                        ?.associate { it.toolId to it.supersedes.map { it.toolId }.toSet() }
                        ?: emptyMap()
                return managedToolSourcesToLaunchMethods(toolSources, installedTools, supersedes)
            }
        }
        /**
         * A FileSystemProject that has no managed tool sources can still reach this branch if it
         * is also a VcsRepository.
         */
        if (project is VcsRepository) {
            return hostedProjectLaunchMethods(installedTools)
        }
        return emptyList()
    }

    private fun managedToolSourcesToLaunchMethods(
        toolSources: Collection<ManagedToolProjectSource>,
        installedTools: List<Pair<ChannelId, ChannelState>>,
        supersedes: Map<ToolId, Set<ToolId>>,
    ): List<LaunchMethodWithPriority> {
        val installedToolIds = installedTools.map { it.first }.toSet()
        // USED entries are kept only for InstalledToolProjectSource records whose channel is still
        // installed. Each carries the source's last interaction time in epoch seconds.
        val toolsUsedToOpenProject = toolSources
            .filterIsInstance<InstalledToolProjectSource>()
            .filter { it.channelId in installedToolIds }
            .map {
                it.channelId to LaunchMethodPriority(
                    LaunchMethodPriority.Type.USED, it.lastInteraction.epochSeconds
                )
            }

        return buildList {
            addAll(toolsUsedToOpenProject)

            // Example: a source for tool A with interaction time 100, installed channel c1 of tool
            // A, and c2 of tool B, where B supersedes A. This adds (c1, 100) and then (c2, 100).
            // Duplicates are not removed, so a channel already added as USED appears again here.
            toolSources.forEach { toolSource ->
                val toolId = toolSource.toolId
                (
                    installedTools
                        .filter { (_, channelState) ->
                            channelState.tool.toolId == toolId
                        }
                        .map { it.first } +
                    installedTools
                        .filter { (_, channelState) ->
                            supersedes[channelState.tool.toolId]?.any { it == toolId } == true
                        }
                        .map { it.first }
                )
                .forEach { channelId ->
                    add(
                        channelId to LaunchMethodPriority(
                            LaunchMethodPriority.Type.SIMILAR_METHOD_USED,
                            toolSource.lastInteraction.epochSeconds
                        )
                    )
                }
            }
        }.map { (channelId, priority) ->
            LaunchMethodWithPriority(
                InstalledToolOpenProject(LaunchMethodId("open-$channelId"), channelId),
                priority
            )
        }
    }

    /**
     * Provides a list of launch methods for the installed tools that have an IntelliJ-based extension
     * @param installedTools a list of installed tools
     * @return the launch methods of those tools, prioritized by their position in [installedTools]
     */
    private fun hostedProjectLaunchMethods(installedTools: List<Pair<ChannelId, ChannelState>>): List<LaunchMethodWithPriority> {
        // The priority value is the position among the tools that have an IntelliJ extension, not
        // in the full list. For example, the first matching tool gets 0 and the third gets 2.
        val toolsUsedToOpenProject =
            installedTools.filter { it.second.tool.getIntellijExtension() != null }
                .mapIndexed { index, (channelId) ->
                    channelId to LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, index.toLong())
                }

        // Launch method ids use the same "open-" plus channelId form as the managed-source path,
        // so one channel gets the same LaunchMethodId in both paths.
        return buildList {
            addAll(toolsUsedToOpenProject)
        }.map { (channelId, priority) ->
            LaunchMethodWithPriority(
                InstalledToolOpenProject(LaunchMethodId("open-$channelId"), channelId),
                priority
            )
        }
    }
}
