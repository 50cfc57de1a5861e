/*
 * Removes a tool's disabled-plugins record by handing the instance to the first manager whose
 * matches accepts it. When no manager matches, nothing happens. Errors are logged, not rethrown.
 */
package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * [EnterpriseDisabledPluginsManager] removes disabled plugins file.
 */
@VisibleForTesting
class EnterpriseDisabledPluginsManager(
  private val toolDisabledPluginsManagers: List<ToolDisabledPluginsManager>,
) {
  /**
   * @param toolInstance [ToolInstance] that has disabled plugin file.
   */
  suspend fun removeDisabledPluginsFile(toolInstance: ToolInstance) {
    try {
      val toolDisabledPluginsManager = toolDisabledPluginsManagers.firstOrNull { it.matches(toolInstance) } ?: return
      toolDisabledPluginsManager.removeDisabledPluginsIds(toolInstance)
    } catch (e: Exception) {
      // Rethrows if the coroutine was cancelled, so cancellation caught by the broad catch still
      // propagates instead of being logged.
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Can't remove disabled plugins file")
    }
  }

}
