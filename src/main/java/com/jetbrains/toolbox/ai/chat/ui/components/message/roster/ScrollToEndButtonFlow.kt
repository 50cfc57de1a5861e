/*
 * Turns an integer flow into a Boolean flow by wrapping each downstream collector in a threshold
 * collector; nothing runs until it is collected.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.roster

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScrollToEndButtonFlow(
  private val upstream: Flow<Int>,
  private val scrollToEndButtonThreshold: Int
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(ScrollToEndThresholdCollector(collector, scrollToEndButtonThreshold))
  }
}
