/*
 * On every ToolsVersionEvent, whatever its contents, asks the tool manager to refresh all tools.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.provider.ToolsVersionEvent

class ToolsVersionRefresher(private val toolManager: ToolManagerImpl) : suspend (ToolsVersionEvent) -> Unit {
  override suspend fun invoke(event: ToolsVersionEvent) {
    toolManager.refreshAllTools()
  }
}
