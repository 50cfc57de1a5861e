/*
 * Adapts a collector of IntelliJ statuses so it can receive whole remote dev status lists, passing
 * on only the IntelliJ entries.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for IntelliJ statuses in RemoteDevStatus list.
 */
internal class IntelliJStatusCollector(
    private val downstream: FlowCollector<List<ToolRemoteDevStatus.IntelliJ>>,
) : FlowCollector<List<ToolRemoteDevStatus>> {

    override suspend fun emit(value: List<ToolRemoteDevStatus>) {
        // Every upstream list is forwarded in order, even one with no IntelliJ entries, which
        // arrives downstream as an empty list.
        downstream.emit(value.filterIsInstance<ToolRemoteDevStatus.IntelliJ>())
    }
}
