/*
 * Maps an AvailableTools flow to its feed sources; each collect wraps the caller's collector in a
 * new SourceCollector over the upstream.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.FeedSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SourceFlow(private val upstream: Flow<AvailableTools>) : Flow<FeedSource> {

    override suspend fun collect(collector: FlowCollector<FeedSource>) {
        upstream.collect(SourceCollector(collector))
    }
}
