/*
 * Forwards only the feed source of each AvailableTools value to the downstream collector, one
 * emission per upstream value, duplicates included.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.FeedSource
import kotlinx.coroutines.flow.FlowCollector

class SourceCollector(private val downstream: FlowCollector<FeedSource>) : FlowCollector<AvailableTools> {

    override suspend fun emit(value: AvailableTools) {
        return value.source
            .let { downstream.emit(it) }
    }
}
