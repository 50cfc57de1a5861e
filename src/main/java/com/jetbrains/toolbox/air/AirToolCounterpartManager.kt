/*
 * Installs or cancels Air tool counterparts through the tool manager. Both operations first look
 * in the inherited channel model for a channel whose state maps back to the requested counterpart.
 * If no such channel exists, install queries the available builds for the exact Air build and
 * installs it. Only Air counterparts ever resolve.
 */
package com.jetbrains.toolbox.air

import com.jetbrains.toolbox.gateway.AbstractToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull

class AirToolCounterpartManager(
    private val toolManager: ToolManager,
    private val availableTools: AvailableToolsFacade
) : AbstractToolCounterpartManager(toolManager) {

    /**
     * The Boolean in the returned pair is true only when a fresh install started; null means no
     * existing channel and no matching build.
     */
    override suspend fun install(tool: ToolCounterpart): Pair<Boolean, ChannelId>? {
        val toolId = findTool(tool)
        if (toolId != null) {
            return Pair(false, toolId)
        }

        val build = getToolBuild(tool)
        if (build != null) {
            return Pair(true, toolManager.install(build))
        }

        return null
    }

    override suspend fun cancel(tool: ToolCounterpart) {
        findTool(tool)?.let {
            toolManager.cancel(it)
        }
    }

    override fun findTool(tool: ToolCounterpart): ChannelId? {
        // Each channel state is converted back to a counterpart and compared by equality; the
        // first matching entry's id wins.
        return model.value.entries.firstOrNull { fromChannelState(it.value) == tool }?.key
    }

    override suspend fun getToolBuild(tool: ToolCounterpart): ToolBuild? {
        // Any other counterpart type yields null, so install also returns null for it.
        if (tool !is ToolCounterpart.Air) return null

        val build = availableTools.builds.queryBuildOrNull(
            BuildPredicate.specific(WellKnownApplications.air, tool.build)
        )

        return build
    }

    private fun fromChannelState(channelState: ChannelState): ToolCounterpart? =
        if (channelState.tool.toolId == WellKnownApplications.air)
            ToolCounterpart.Air(channelState.tool.buildNumber)
        else null

}
