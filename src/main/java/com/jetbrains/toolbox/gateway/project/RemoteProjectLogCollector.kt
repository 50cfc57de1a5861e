/*
 * Collects a remote project's environment logs in a coroutine on the given scope, so collectLogs
 * returns at once. If the environment can no longer be found, the request is only logged and
 * dropped.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.project.ProjectLogCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** Collects the logs of the environment a remote project lives on and shows the archive. */
class RemoteProjectLogCollector(
  private val environmentId: DevEnvironmentId,
  private val logArchiveCollector: RemoteDevLogArchiveCollector,
  private val environmentManager: DevEnvironmentManager,
  private val coroutineScope: CoroutineScope,
) : ProjectLogCollector {
  /**
   * projectId appears only in the warning, because collection works per environment, and every
   * project on one environment starts the same collection.
   */
  override fun collectLogs(projectId: ProjectId) {
    coroutineScope.launch {
      // The environment is looked up when the coroutine runs, not when collectLogs is called.
      if (environmentManager.findEnvironment(environmentId) == null) {
        Logger.warn("Can't collect logs of project $projectId: environment $environmentId is gone")
        return@launch
      }
      logArchiveCollector.collectAllLogs(environmentId, null, true)
    }
  }
}
