package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect call collects source anew, wrapping the given collector with the same fallbackName.
 */
class ProviderNameFlow(
    private val source: Flow<DevEnvironmentProvider?>,
    private val fallbackName: String,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Map each provider to its name, falling back to the given name when absent
        source.collect(ProviderNameCollector(collector, fallbackName))
    }
}
