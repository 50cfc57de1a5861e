/*
 * Wraps an upstream Boolean flow, so each collection runs the upstream once and passes its values
 * through a ReportingEnabledCollector that also holds forcedDisabled.
 */
package com.jetbrains.toolbox.platform.daemon.health

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps upstream values through the forced-disable override.
 */
class ReportingEnabledFlow(
  private val upstream: Flow<Boolean>,
  private val forcedDisabled: Boolean,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // A fresh wrapper is built for every collect call, so concurrent collectors share no collector
    // state.
    upstream.collect(ReportingEnabledCollector(collector, forcedDisabled))
  }
}
