package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler

import kotlinx.coroutines.flow.StateFlow

/**
 * Converts the build numbers of a [ChannelHistory]
 * into [ToolBuild] objects.
 *
 * @param availableTools a [StateFlow] that contains the currently available tools.
 */
class ChannelHistoryConverter(private val availableTools: StateFlow<AvailableTools>) : ToolRefreshHandler {
    /**
     * Upon receiving a [ToolInstance], convert its internal [ChannelHistory] and
     * return an updated version of the [ToolInstance] object.
     *
     * @param toolInstance the [ToolInstance] to be updated.
     * @return the updated [ToolInstance].
     */
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val channelHistory = toolInstance.channel.history
        // Nothing to convert. This also makes a repeat refresh of an already converted instance
        // return it unchanged.
        if (channelHistory.builds.isEmpty()) return toolInstance

        // Build numbers with no matching tool or version are left out of the result.
        val convertedToolBuilds = channelHistory.builds.mapNotNull { findToolBuild(toolInstance.tool.toolId, it) }

        // Raw builds are cleared once handled, even unmatched ones. The converted builds are
        // appended to any tool builds already present.
        return toolInstance.copy(
            channel = toolInstance.channel.copy(
                history = channelHistory.copy(
                    builds = emptyList(),
                    toolBuilds = channelHistory.toolBuilds + convertedToolBuilds,
                ),
            ),
        )
    }

    /**
     * Finds a [ToolBuild] with the specified build number and tool ID from the [availableTools].
     * If multiple matching versions are found, the one with the lowest quality order is selected,
     * with version not factored into the comparison.
     *
     * @param toolId the ID of the tool.
     * @param buildNumber the build number of the required build.
     */
    private fun findToolBuild(toolId: ApplicationType, buildNumber: BuildNumber): ToolBuild? {
        // Only the first available tool with this application type is searched. If there is no
        // such tool, the result is null.
        val hasTool = availableTools.value.tools.values.firstOrNull { toolId == it.tool.applicationType }
            ?: return null

        // The lowest quality order wins. On a tie, minByOrNull keeps the version that comes first
        // in the list.
        return hasTool.versions.filter { versionWithBuilds ->
            versionWithBuilds.builds.any { it.id == buildNumber }
        }.minByOrNull { it.version.quality.order }?.let { highestQualityVersion ->
            highestQualityVersion.builds.firstOrNull { it.id == buildNumber }?.let {
                ToolBuild(hasTool.tool, highestQualityVersion.version, it)
            }
        }
    }
}
