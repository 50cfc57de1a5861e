/*
 * Adapts a string collector to take nullable providers, emitting each provider's name downstream,
 * or the fallback name when the provider is null.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.FlowCollector

class ProviderNameCollector(
    private val downstream: FlowCollector<String>,
    private val fallbackName: String,
) : FlowCollector<DevEnvironmentProvider?> {
    override suspend fun emit(value: DevEnvironmentProvider?) {
        val providerName = value?.name ?: fallbackName
        downstream.emit(providerName)
    }
}
