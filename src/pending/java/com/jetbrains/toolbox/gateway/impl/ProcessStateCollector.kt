package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.FlowCollector

internal class ProcessStateCollector(
    private val downstream: FlowCollector<ToolProcessState>,
    private val process: RemoteToolProcessManager.Companion.RemoteToolProcess
) : FlowCollector<ToolProcessStateDto?> {
    override suspend fun emit(value: ToolProcessStateDto?) {
        // Null DTOs are not filtered here; they go to toProcessState together with the process's
        // environment id.
        val state = RemoteToolProcessManager.toProcessState(value, process.environmentId)
        downstream.emit(state)
    }
}
