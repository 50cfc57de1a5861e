/*
 * Converts each nullable state DTO for one remote tool process into a ToolProcessState and
 * forwards it right away to a downstream collector.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.FlowCollector

internal class ProcessStateCollector(
    private val downstream: FlowCollector<ToolProcessState>,
    private val process: RemoteToolProcessManager.Companion.RemoteToolProcess
) : FlowCollector<ToolProcessStateDto?> {
    override suspend fun emit(value: ToolProcessStateDto?) {
        // A null DTO means no process.
        val state = with(RemoteToolProcessManager) { value?.toProcessState(process.environmentId) } ?: ToolProcessState.NoProcess
        // Each incoming value gives exactly one downstream emission, including null, which becomes
        // NoProcess.
        downstream.emit(state)
    }
}
