/*
 * Exposes an AvailableTools flow as ToolsVersionEvents: each collect wraps the collector in an
 * AvailableToolsVersionCollector sharing one Ref, so the last source carries over between
 * collections.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.FeedSource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AvailableToolsVersionFlow(
    private val upstream: Flow<AvailableTools>,
    private val lastSource: Ref.ObjectRef<FeedSource?>,
) : Flow<ToolsVersionEvent> {

    override suspend fun collect(collector: FlowCollector<ToolsVersionEvent>) {
        upstream.collect(AvailableToolsVersionCollector(collector, lastSource))
    }
}
