/*
 * Builds install-and-open launch methods for projects that have managed-tool sources, keeping only
 * tools found in the available-tools catalogue. getLaunchMethods checks the project kind and
 * source type, then hands off to the private helper. The helper queries the facade at no less than
 * the given version and maps each distinct tool id to a method ranked by that tool's order value.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

class AvailableToolLaunchMethodUpdater(
    override val externalStateFlow: Flow<Long>,
    coroutineScope: CoroutineScope,
    private val availableToolsFacade: AvailableToolsFacade,
) : LaunchMethodUpdater<Long>(coroutineScope) {
    override val order: Int
        get() = 3

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: Long,
    ): List<LaunchMethodWithPriority> {
        // Only file-system projects and air workspaces qualify; any other project, or one without
        // managed-tool sources, gets an empty list.
        if (project is FileSystemProject || project is AirWorkspace) {
            val toolSources = sources.filterIsInstance<ManagedToolProjectSource>()
            if (toolSources.isNotEmpty()) {
                return managedToolSourcesToLaunchMethods(toolSources, externalState)
            }
        }

        return emptyList()
    }

    private suspend fun managedToolSourcesToLaunchMethods(
        toolSources: Collection<ManagedToolProjectSource>,
        availableToolsVersion: Long
    ): List<LaunchMethodWithPriority> {
        // The external state serves as the minimum catalogue version; a null query result means no
        // launch methods.
        val availableTools =
            availableToolsFacade.tools.queryToolsInfoOrNull(
                ToolPredicate.All,
                AvailableToolsVersion.Min(availableToolsVersion)
            ) ?: return emptyList()

        val toolsByType = availableTools.associateBy { it.toolId }
        val toolIds = toolSources.map { it.toolId }.toSet()
        // Ids are deduplicated first, so two sources naming one tool give one method; ids absent
        // from the catalogue are dropped.
        return toolIds.mapNotNull { toolId ->
            val tool = toolsByType[toolId] ?: return@mapNotNull null

            LaunchMethodWithPriority(
                launchMethod = AvailableToolInstallAndOpenProject(
                    id = LaunchMethodId("install-${toolId}"),
                    toolId = toolId,
                    toolVersion = null
                ),
                priority = LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, tool.orderValue)
            )
        }
    }
}
