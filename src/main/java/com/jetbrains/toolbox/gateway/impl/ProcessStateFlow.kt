/*
 * Presents one process's DTO state stream as a Flow of ToolProcessState. Each call to collect
 * subscribes to the source again and routes every value through a ProcessStateCollector for
 * conversion.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProcessStateFlow(
    private val source: Flow<ToolProcessStateDto?>,
    private val process: RemoteToolProcessManager.Companion.RemoteToolProcess
) : Flow<ToolProcessState> {
    override suspend fun collect(collector: FlowCollector<ToolProcessState>) {
        // Collection runs in the caller's coroutine and returns only when the source completes or
        // fails.
        source.collect(
            ProcessStateCollector(
                downstream = collector,
                process = process
            )
        )
    }
}
