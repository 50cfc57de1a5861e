/*
 * Wraps a downstream collector of IntelliJ status lists and drops every empty list before it
 * arrives.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects only non-empty lists from the upstream flow.
 */
internal class NonEmptyCollector(
    private val downstream: FlowCollector<List<ToolRemoteDevStatus.IntelliJ>>,
) : FlowCollector<List<ToolRemoteDevStatus.IntelliJ>> {

    override suspend fun emit(value: List<ToolRemoteDevStatus.IntelliJ>) {
        // An empty list, such as one left after all non-IntelliJ statuses are filtered out, is
        // dropped and nothing is emitted for it.
        if (value.isNotEmpty()) {
            // Non-empty lists pass on unchanged.
            downstream.emit(value)
        }
    }
}
