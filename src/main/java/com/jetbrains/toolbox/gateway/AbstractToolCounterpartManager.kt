/*
 * Exposes the tool manager's channel state flow and sends install, update, skipped-update and
 * downgrade events alike to install, each after converting the build with
 * compatibleToolCounterpart.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.StateFlow

abstract class AbstractToolCounterpartManager(private val toolManager: ToolManager) : ToolCounterpartManager {

    /**
     * Resolved on first access and cached by lazy, so later reads return the same StateFlow
     * without reading toolManager.model again.
     */
    override val model: StateFlow<Map<ChannelId, ChannelState>> by lazy { toolManager.model }

    override suspend fun onInstall(tool: ToolCounterpart.Build) {
        install(ToolCounterpart.compatibleToolCounterpart(tool))
    }

    override suspend fun onUpdate(tool: ToolCounterpart.Build) {
        install(ToolCounterpart.compatibleToolCounterpart(tool))
    }

    override suspend fun onUpdateToSkipped(tool: ToolCounterpart.Build) {
        install(ToolCounterpart.compatibleToolCounterpart(tool))
    }

    /**
     * A downgrade takes the same path as a fresh install, so install is not told which event
     * fired.
     */
    override suspend fun onDowngrade(tool: ToolCounterpart.Build) {
        install(ToolCounterpart.compatibleToolCounterpart(tool))
    }
}
