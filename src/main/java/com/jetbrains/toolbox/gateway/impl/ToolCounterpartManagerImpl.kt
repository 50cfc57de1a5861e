/*
 * Routes each counterpart call to one of two managers, chosen by the counterpart's kind, and
 * passes their results back unchanged. Its model joins both managers' channel maps.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.StateFlow

/** Hands each counterpart to the manager of its kind: the local app for AIR, the thin client for IDE backends. */
class ToolCounterpartManagerImpl(
    private val airManager: ToolCounterpartManager,
    private val ideaManager: ToolCounterpartManager,
) : ToolCounterpartManager {
    /**
     * Built on first access. The maps are merged with plus, so if both managers hold the same
     * channel id, the IDE manager's entry wins.
     */
    override val model: StateFlow<Map<ChannelId, ChannelState>> by lazy { combineStates(airManager.model, ideaManager.model) { air, idea -> air + idea } }

    /**
     * Only IntelliJ counterparts go to ideaManager; every other kind falls to airManager.
     */
    private fun managerOf(tool: ToolCounterpart): ToolCounterpartManager = when (tool) {
        is ToolCounterpart.IntelliJToolCounterpart -> ideaManager
        else -> airManager
    }

    /**
     * A build is routed by the counterpart that compatibleToolCounterpart gives for it, so build
     * callbacks reach the same manager as that counterpart's calls.
     */
    private fun managerOf(tool: ToolCounterpart.Build) = managerOf(ToolCounterpart.compatibleToolCounterpart(tool))

    override suspend fun install(tool: ToolCounterpart): Pair<Boolean, ChannelId>? = managerOf(tool).install(tool)
    override suspend fun cancel(tool: ToolCounterpart) = managerOf(tool).cancel(tool)
    override suspend fun getToolBuild(tool: ToolCounterpart): ToolBuild? = managerOf(tool).getToolBuild(tool)
    override fun findTool(tool: ToolCounterpart): ChannelId? = managerOf(tool).findTool(tool)

    override suspend fun onInstall(tool: ToolCounterpart.Build) = managerOf(tool).onInstall(tool)
    override suspend fun onUpdate(tool: ToolCounterpart.Build) = managerOf(tool).onUpdate(tool)
    override suspend fun onUpdateToSkipped(tool: ToolCounterpart.Build) = managerOf(tool).onUpdateToSkipped(tool)
    override suspend fun onDowngrade(tool: ToolCounterpart.Build) = managerOf(tool).onDowngrade(tool)
}
