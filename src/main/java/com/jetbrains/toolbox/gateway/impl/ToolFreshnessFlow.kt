package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.FreshnessPeriod

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Subscribes to a stream of tool freshness data and collects it using [ToolFreshnessCollector].
 *
 * @param source The [Flow] of tool freshness data, represented as a map of tool IDs to their freshness period DTOs.
 */
class ToolFreshnessFlow(private val source: Flow<Map<ToolId, FreshnessPeriodDto>>) : Flow<Map<ToolId, FreshnessPeriod>> {
    override suspend fun collect(collector: FlowCollector<Map<ToolId, FreshnessPeriod>>) {
        // The source's element type fixes T, so the collector's cast always sees a map; a new
        // collector is made per collection.
        source.collect(ToolFreshnessCollector(collector))
    }
}
