/*
 * Keeps one SSH connection per dev environment and opens a new one through the connection service
 * when none is stored or the caller's connection info has changed. Two settings values, the
 * dynamic forwarding port range and the ssh executable location, are mapped into StateFlows
 * started eagerly in the app scope and handed to each new connection's config. A mutex serializes
 * connect calls so the lookup and the store stay together.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.impl.SshConnectionService
import com.jetbrains.app.network.PortRange
import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class DirectSshClient(
  private val sshConnectionService: SshConnectionService,
  private val sshPromptHandlerFactory: ToolboxSshPromptHandlerFactory,
  private val pluginApiConnectionInfoPreprocessor: PluginApiConnectionInfoPreprocessor,
  settingsManager: SettingsManager,
  appScope: CoroutineScope,
) : SshClient {
  /**
   * Starts at null and holds it until the settings flow emits its first value.
   */
  private val dynamicForwardingPortRangeOverride: StateFlow<PortRange?> =
    settingsManager.settings.map { it.advanced.sshDynamicForwardingPortRange }
      .stateIn(appScope, SharingStarted.Eagerly, null)

  private val sshExecutableOverride: StateFlow<String?> =
    settingsManager.settings.map { it.sshExecutableLocation }
      .stateIn(appScope, SharingStarted.Eagerly, null)

  /**
   * Keyed by environment and holding the caller's raw info beside the connection; read and written
   * only under connectionMutex.
   */
  private val connections: MutableMap<DevEnvironmentId, Pair<SshConnectionInfo, SshConnection>> =
    mutableMapOf()
  private val connectionMutex: Mutex = Mutex()

  /**
   * Connects to the environment described by [sshConnectionInfo], reusing the existing connection
   * for [devEnvironmentId] while its connection info matches.
   *
   * @param devEnvironmentId environment the connection belongs to
   * @param sshConnectionInfo connection info
   * @return [SshConnection]
   */
  override suspend fun connect(
    devEnvironmentId: DevEnvironmentId,
    sshConnectionInfo: SshConnectionInfo,
  ): SshConnection = connectionMutex.withLock {
    val existingConnection: Pair<SshConnectionInfo, SshConnection>? = connections[devEnvironmentId]

    // Uses equals on the unpreprocessed info, so an environment whose info differs in any field
    // gets a new connection that replaces its map entry.
    if (existingConnection == null || existingConnection.first != sshConnectionInfo) {
      val sshPromptHandler = sshPromptHandlerFactory.getOrCreate(devEnvironmentId)
      val connectionInfo = pluginApiConnectionInfoPreprocessor.preprocess(sshConnectionInfo)
      // The config holds the flows themselves rather than their current values, so later settings
      // changes stay visible through it.
      val openSshConfig = OpenSshConfigImpl(dynamicForwardingPortRangeOverride, sshExecutableOverride)
      // If connect throws, nothing is stored and withLock still releases the mutex.
      val sshConnection = sshConnectionService.connect(openSshConfig, sshPromptHandler, connectionInfo)
        .also {
          // The connection is kept and reused as long as the connection info matches
          connections[devEnvironmentId] = sshConnectionInfo to it
          Logger.info("Created SSH connection for $devEnvironmentId with id: ${it.sshConnectionId.id}")
        }
      sshConnection
    }
    else {
      existingConnection.second
    }
  }

  private data class OpenSshConfigImpl(
    override val dynamicForwardingPortRangeOverride: StateFlow<PortRange?>,
    override val sshExecutableOverride: StateFlow<String?>,
  ) : OpenSshConfig
}
