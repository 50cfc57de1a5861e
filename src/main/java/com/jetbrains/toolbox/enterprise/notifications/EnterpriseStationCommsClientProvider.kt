/*
 * Picks IDE client connections for notifications from a snapshot of the tool process manager's
 * running processes, wrapping each connection through the station services client provider.
 * provideConnection narrows this to one IDE that matches a tool instance's install directory and
 * this build's app mode. provideConnections returns every connection whose client supports a
 * service type.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import com.intellij.station.comms.common.discovery.IntelliJAppMode
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.station.comms.services.StationServicesClientToIde
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolProcessState
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterpriseStationCommsClientProvider(
  private val toolProcessManager: ToolProcessManager,
  private val stationServicesClientProvider: StationServicesClientProvider,
  isFrontend: Boolean
) {
  /**
   * Agent builds are always BACKEND, even when isFrontend is true; otherwise isFrontend true gives
   * FRONTEND and false gives MONOLITH.
   */
  private val appMode = when {
    Build.isAgent() -> IntelliJAppMode.BACKEND
    isFrontend -> IntelliJAppMode.FRONTEND
    else -> IntelliJAppMode.MONOLITH

  }

  /**
   * Matches on the sanitized installation directory and on equal appMode, so a connection with no
   * tool information never matches. Only the first match is wrapped and checked against type, so
   * the result is null when nothing matches or when that first client does not support type.
   */
  fun <T : KotlinServiceMetaInfo<*, *>> provideConnection(toolInstance: ToolInstance, type: T): StationServicesClientToIde? =
    toolProcessManager.processes.value
      .map { it.state.value }
      .filterIsInstance<ToolProcessState.RunningProcess>()
      .mapNotNull { it.connection }
      .filter { connection ->
        ToolManager.sanitizeInstallationDirectoryPath(connection.intelliJToolInformation?.installationDirectory?.toPath()) == toolInstance.channel.installationDirectory &&
          connection.intelliJToolInformation?.appMode == appMode
      }
      .nullIfEmpty
      ?.apply {
        if (size > 1) {
          Logger.warn("Multiple processes of ${first().intelliJToolInformation?.installationDirectory} running in parallel. Notifying first one")
        }
      }
      ?.firstOrNull()
      ?.let { stationServicesClientProvider.clientFor(it) }
      ?.takeIf { it.ideConnection.supports(type) }

  /**
   * Unlike provideConnection, this applies no directory or app mode filter; the lazy sequence runs
   * once, when toList is called.
   */
  fun <T : KotlinServiceMetaInfo<*, *>> provideConnections(type: T): List<StationServicesClientToIde> =
    toolProcessManager.processes.value
      .asSequence()
      .map { it.state.value }
      .filterIsInstance<ToolProcessState.RunningProcess>()
      .mapNotNull { it.connection }
      .map { stationServicesClientProvider.clientFor(it) }
      .filter { it.ideConnection.supports(type) }
      .toList()

}
