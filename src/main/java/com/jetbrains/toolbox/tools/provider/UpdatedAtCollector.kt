/*
 * Forwards the updatedAt instant of each AvailableTools value downstream as epoch milliseconds,
 * without filtering repeated timestamps.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.flow.FlowCollector

class UpdatedAtCollector(private val downstream: FlowCollector<Long>) : FlowCollector<AvailableTools> {

    override suspend fun emit(value: AvailableTools) {
        return value.updatedAt.toEpochMilliseconds()
            .let { downstream.emit(it) }
    }
}
