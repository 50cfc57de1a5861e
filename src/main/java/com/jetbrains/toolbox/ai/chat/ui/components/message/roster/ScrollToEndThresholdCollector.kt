/*
 * Emits true only when a value is strictly above the threshold; with a threshold of 100, the value
 * 100 gives false and 101 gives true.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.roster

import kotlinx.coroutines.flow.FlowCollector

class ScrollToEndThresholdCollector(
  private val collector: FlowCollector<Boolean>,
  private val scrollToEndButtonThreshold: Int
) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    collector.emit(value > scrollToEndButtonThreshold)
  }
}
