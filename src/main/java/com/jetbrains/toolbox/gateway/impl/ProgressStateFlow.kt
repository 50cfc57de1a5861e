package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.ProgressState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] that maps the progress updates of a network service to [ProgressState] objects.
 *
 * @property source The source flow of progress updates reported by the network progress state service.
 *
 * @property manager The remote tool state manager passed on to the mapping collector.
 */
internal class ProgressStateFlow(private val source: Flow<*>, private val manager: RemoteToolStateManager) : Flow<ProgressState> {
    /**
     * Each collection wraps the downstream in a new ProgressStateCollector, so every collector
     * subscribes to the source separately.
     */
    override suspend fun collect(collector: FlowCollector<ProgressState>) {
        source.collect(ProgressStateCollector(collector, manager))
    }
}
