package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that keeps only the IntelliJ statuses from a RemoteDevStatus list.
 */
internal class IntelliJStatusFlow(
    private val upstream: Flow<List<ToolRemoteDevStatus>>,
) : Flow<List<ToolRemoteDevStatus.IntelliJ>> {
    /**
     * Each collection wraps this collector in a new filter, so every collector gets its own pass
     * over the upstream flow.
     */
    override suspend fun collect(collector: FlowCollector<List<ToolRemoteDevStatus.IntelliJ>>)
        = upstream.collect(IntelliJStatusCollector(collector))
}
