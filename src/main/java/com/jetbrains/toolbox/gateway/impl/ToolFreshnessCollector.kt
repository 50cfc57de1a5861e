package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.FreshnessPeriod

import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms each emitted map of tool IDs to their freshness period DTOs
 * into a map of tool IDs to their corresponding [FreshnessPeriod] objects.
 *
 * @param downstream The downstream collector to which the transformed freshness map is emitted.
 */
class ToolFreshnessCollector<T>(private val downstream: FlowCollector<Map<ToolId, FreshnessPeriod>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only the Map type is checked at runtime; keys and values are not checked until the
        // mapper reads them.
        val freshnessPeriodsWithDto = value as Map<ToolId, FreshnessPeriodDto>
        // Keys are kept; an empty map emits an empty map.
        downstream.emit(freshnessPeriodsWithDto.mapValues { with(DtoMappers) { it.value.toFreshnessPeriod() } })
    }
}
