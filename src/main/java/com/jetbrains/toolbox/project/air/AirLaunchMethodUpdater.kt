/*
 * Builds launch methods for opening a project with the Air application. The external state flow
 * combines the user-ordered list of installed, non-hidden Air channels with whether the
 * available-tools catalog lists Air. It recomputes whenever either source emits. getLaunchMethods
 * turns that state into prioritized methods, and only for file-system projects.
 */
package com.jetbrains.toolbox.project.air

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.InstalledToolOpenProject
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.hidden
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.asVersionValues
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import com.jetbrains.toolbox.util.getOrderedTools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

class AirLaunchMethodUpdater(
    toolManager: ToolManager,
    availableTools: AvailableToolsFacade,
    settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<AirLaunchMethodUpdater.ExternalState>(coroutineScope) {
    /**
     * Snapshot of the inputs getLaunchMethods needs: the installed Air channels in display order,
     * and whether Air can be installed from the catalog.
     */
    data class ExternalState(val installedOrderedAirs: List<ChannelId>, val isAirAvailable: Boolean)

    private val airId: ToolId = WellKnownApplications.air

    /**
     * Recombines whenever the ordered tool list or the catalog version changes, so both halves of
     * the state always come from the latest emissions.
     */
    override val externalStateFlow: Flow<ExternalState> =
        combine(
            toolManager
                .getOrderedTools(settingsManager).map { tools ->
                    // installed, visible Air channels in their user-defined order
                    tools.filter { it.second.tool.toolId == airId && !it.second.tool.hidden }
                        .map { it.first }
                }, availableTools.observeAvailableToolsVersion().asVersionValues()
        ) { installed, toolsVersion ->
            val tools = availableTools.tools.queryToolInfoOrNull(
                ToolPredicate.ByToolId(airId),
                AvailableToolsVersion.Min(toolsVersion)
            )
            // A null query result means no Air entry in a catalog at least as new as the observed
            // version, so Air is marked unavailable.
            ExternalState(installed, tools != null)
        }

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: ExternalState,
    ): List<LaunchMethodWithPriority> {
        val (orderedAirs, isAirAvailable) = externalState

        // Projects that are not file-system projects get an empty list, even when Air is
        // installed.
        return if (project is FileSystemProject) {
            // Channel position becomes the promoted order. For example, channels A and B yield
            // "open-A" with order 0 and "open-B" with order 1.
            orderedAirs.mapIndexed { index, channelId ->
                LaunchMethodWithPriority(
                    InstalledToolOpenProject(
                        id = LaunchMethodId("open-$channelId"),
                        channelId = channelId,
                    ), priority = LaunchMethodPriority(type = LaunchMethodPriority.Type.PROMOTED, order = index.toLong()))
            } + if (isAirAvailable) listOf(
                LaunchMethodWithPriority(
                    AvailableToolInstallAndOpenProject(
                        LaunchMethodId("install-$airId"),
                        airId,
                    ), priority = LaunchMethodPriority(type = LaunchMethodPriority.Type.OTHER, order = -1))

            ) else emptyList()
        } else emptyList()
    }

    /**
     * Fixed order value this updater supplies to its base class.
     */
    override val order: Int = 5
}
