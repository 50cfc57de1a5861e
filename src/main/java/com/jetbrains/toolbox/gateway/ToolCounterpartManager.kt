package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.StateFlow

/**
 * The local tools that go with remote ones: the thin client for a remote IDE backend, or the local app for a remote
 * AIR. Installs them on demand and follows the remote tool's updates.
 */
interface ToolCounterpartManager {
    val model: StateFlow<Map<ChannelId, ChannelState>>

    /** Installs the counterpart unless present; (whether an install started, its channel), or null when none fits. */
    suspend fun install(tool: ToolCounterpart): Pair<Boolean, ChannelId>?
    suspend fun cancel(tool: ToolCounterpart)
    suspend fun getToolBuild(tool: ToolCounterpart): ToolBuild?
    fun findTool(tool: ToolCounterpart): ChannelId?

    suspend fun onInstall(tool: ToolCounterpart.Build)
    suspend fun onUpdate(tool: ToolCounterpart.Build)
    suspend fun onUpdateToSkipped(tool: ToolCounterpart.Build)
    suspend fun onDowngrade(tool: ToolCounterpart.Build)
}
