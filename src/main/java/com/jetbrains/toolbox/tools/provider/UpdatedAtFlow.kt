/*
 * Maps an AvailableTools flow to updatedAt epoch milliseconds; each collect runs the upstream with
 * a fresh UpdatedAtCollector wrapping the caller's collector.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdatedAtFlow(
    private val upstream: Flow<AvailableTools>
) : Flow<Long> {

    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(UpdatedAtCollector(collector))
    }
}
