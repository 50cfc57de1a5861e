/*
 * Maps the current interfaces value to the state stream of one remote tool process. When no
 * interfaces exist, it falls back to a single NoProcess value.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * flatMapLatest transform that turns RawInterfaces into a ToolProcessState flow.
 */
private class ToolProcessFlatMapper(private val process: RemoteToolProcessManager.Companion.RemoteToolProcess) {
    suspend operator fun invoke(collector: FlowCollector<ToolProcessState>, services: RawInterfaces?) {
        // A null services value gives a flow that emits NoProcess once and completes. Otherwise
        // the state is requested from the tool process service by the process id.
        val flow = when {
            services == null -> flowOf(ToolProcessState.NoProcess)
            else -> {
                ProcessStateFlow(services.toolProcessService.getState(process.id), process)
            }
        }
        // Suspends until the chosen flow completes; inside flatMapLatest, a newer interfaces value
        // cancels this call.
        collector.emitAll(flow)
    }
}
