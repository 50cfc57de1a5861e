package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.common.ProgressState
import kotlinx.coroutines.flow.FlowCollector

/**
 * ProgressStateCollector maps each emitted NetworkProgressState to a ProgressState and forwards it to the collector.
 */
class ProgressStateCollector<T>(private val collector: FlowCollector<ProgressState>, private val manager: RemoteToolStateManager) :
  FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Every value must be a NetworkProgressState whatever T is, or the cast throws
    // ClassCastException.
    collector.emit(with(manager) { (value as NetworkProgressState).toProgressState() })
  }
}
