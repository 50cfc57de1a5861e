/*
 * Reacts to each ToolsVersionEvent, ignoring its contents, by calling initiateCompleteScan(false)
 * on the manager's localToolProvider.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.provider.ToolsVersionEvent

class ToolsVersionScanner(private val toolManager: ToolManagerImpl) : suspend (ToolsVersionEvent) -> Unit {
  override suspend fun invoke(event: ToolsVersionEvent) {
    this.toolManager.localToolProvider.initiateCompleteScan(false)
  }
}
