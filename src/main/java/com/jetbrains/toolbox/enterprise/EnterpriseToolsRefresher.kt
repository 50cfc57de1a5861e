/*
 * Declares one suspend hook for refreshing enterprise configuration, given the update-check status
 * flow and the tool manager.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.manager.tool.ToolManager
import kotlinx.coroutines.flow.StateFlow

interface EnterpriseToolsRefresher {
  suspend fun updateEnterpriseConfigurationOnRefresh(
    updateState: StateFlow<CheckingForUpdatesStatus>, toolManager: ToolManager
  )
}
