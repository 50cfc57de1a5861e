/*
 * Creates OpenSSH connections from caller-supplied connection details. It derives a readable
 * connection id and resolves the ssh executable as a live state flow. It fills in askpass defaults
 * and wraps everything in a ValidatedSshConfig, which goes into the returned OpenSshConnection.
 * When the caller brings its own askpass program, the prompt listener, the event handler and the
 * service's askpass environment are all left out.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.CommonOpenSshPathsProvider
import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshRunnerFactory
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentConflictDetector
import com.jetbrains.app.daemon.openssh.impl.runner.SshConfigDumper
import com.jetbrains.app.daemon.openssh.impl.runner.SshKeyResolver
import com.jetbrains.app.daemon.openssh.impl.runner.ValidatedSshConfig

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

internal class OpenSshConnectionServiceImpl(
  private val authenticationManager: SshAuthenticationManager,
  private val openSshFactory: OpenSshRunnerFactory,
  private val askpassServiceInfo: AskpassServiceInfo,
  private val cacheDirectory: Path,
  private val sshOutputDumpImpl: SshOutputDumpImpl?,
  private val commonOpenSshPathsProvider: CommonOpenSshPathsProvider,
  private val executableValidator: SshExecutableValidator,
  private val configDumper: SshConfigDumper,
  private val keyResolver: SshKeyResolver,
  private val conflictDetector: SshAgentConflictDetector,
  private val scope: CoroutineScope,
) : SshConnectionService {

  /**
   * The id is "user@host:port#hash", and the user and port parts appear only when set: user "dev",
   * host "box", port 22 gives "dev@box:22#<hash>", and a bare host gives "box#<hash>". The hash
   * suffix usually separates infos that share an address but differ in other fields.
   */
  private fun generateId(connectionInfo: ConnectionInfo): SshConnectionId {
    val address = if (connectionInfo.userName != null) "${connectionInfo.userName}@${connectionInfo.host}" else connectionInfo.host
    val addressWithPort = if (connectionInfo.port != null) "$address:${connectionInfo.port}" else address
    return SshConnectionId("$addressWithPort#${connectionInfo.hashCode()}")
  }

  override suspend fun connect(
    openSshConfig: OpenSshConfig,
    promptHandler: SshPromptHandler,
    connectionInfo: ConnectionInfo,
  ): OpenSshConnection {
    val connectionId = generateId(connectionInfo)

    // The config override wins, then the connection's own path, then the recommended default's
    // location; the result is null when none of them exists. The suspending stateIn waits for the
    // first value and keeps collecting in scope, so later override changes reach the config.
    val executable = openSshConfig.sshExecutableOverride
      .map { value ->
        value
        ?: connectionInfo.sshExecutablePath
        ?: commonOpenSshPathsProvider.getDefaultRecommendedExecutable()?.location

      }
      .stateIn(scope)

    // With a client-supplied askpass, prompts are not routed through our own listener and event handler
    val clientProvidedCustomAskpass = connectionInfo.askpassExecutablePath != null
    val sshListener = if (clientProvidedCustomAskpass) null else
      ToolboxSshListenerImpl(connectionId, connectionInfo, authenticationManager, promptHandler, cacheDirectory)

    // This listener is always created but is handed only to the validated config, never to the
    // connection.
    val sshAddResultListener: SshAddResultSshListenerImpl? = SshAddResultSshListenerImpl(promptHandler)

    // Map plus lets the service's entries replace connection entries that have the same key.
    val fromServiceInfo = if (clientProvidedCustomAskpass) emptyMap() else askpassServiceInfo.environment
    val patchedConnectionInfo = connectionInfo.copy(
      askpassExecutablePath = connectionInfo.askpassExecutablePath ?: askpassServiceInfo.askpassExecutablePath,
      environment = connectionInfo.environment + fromServiceInfo
    )

    val validated: ValidatedSshConfig = ValidatedSshConfig.create(
      executablePathFlow = executable,
      connectionInfo = patchedConnectionInfo,
      validator = executableValidator,
      configDumper = configDumper,
      keyResolver = keyResolver,
      conflictDetector = conflictDetector,
      sshListeners = listOfNotNull(sshListener, sshAddResultListener),
    )

    // There is no event handler when the caller supplies a custom askpass, matching the null
    // listener.
    val eventHandler = if (clientProvidedCustomAskpass) {
      null
    } else {
      ToolboxSshEventHandler(connectionId, connectionInfo, authenticationManager)
    }

    // Only the prompt listener is passed here, so a custom askpass leaves this list empty.
    return OpenSshConnection(
      sshConnectionId = connectionId,
      validatedConfig = validated,
      openSshFactory = openSshFactory,
      sshOutputDump = sshOutputDumpImpl,
      openSshConfig = openSshConfig,
      promptHandler = promptHandler,
      sshListeners = listOfNotNull(sshListener),
      eventHandler = eventHandler,
      scope = scope,
    )
  }
}
