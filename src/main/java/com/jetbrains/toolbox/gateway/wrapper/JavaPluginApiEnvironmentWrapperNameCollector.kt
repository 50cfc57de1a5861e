package com.jetbrains.toolbox.gateway.wrapper

import kotlinx.coroutines.flow.FlowCollector

class JavaPluginApiEnvironmentWrapperNameCollector(
    private val collector: FlowCollector<String>,
    private val wrapper: JavaPluginApiEnvironmentWrapper
) : FlowCollector<String> {
    /**
     * The fallback name is read on every emit, not captured when the collector is built.
     */
    override suspend fun emit(value: String) {
        // A blank name falls back to the remote environment's own name
        collector.emit(if (value.isBlank()) wrapper.remoteEnvironment.name else value)
    }
}
