/*
 * Hands each DetectedToolUpdate from the collected flow straight to the tool manager's
 * processUpdate, in arrival order, without filtering.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate
import kotlinx.coroutines.flow.FlowCollector

class DetectedToolUpdateCollector(private val toolManager: ToolManagerImpl) : FlowCollector<DetectedToolUpdate> {
  override suspend fun emit(value: DetectedToolUpdate) {
    toolManager.processUpdate(value)
  }
}
