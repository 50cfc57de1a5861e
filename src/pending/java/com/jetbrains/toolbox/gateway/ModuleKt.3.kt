package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchHelperFactory
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchManagerFactory
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethodsFactory
import com.jetbrains.toolbox.gateway.ssh.DelegatingSshClient
import com.jetbrains.toolbox.gateway.ssh.DirectSshClient
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.ssh.daemon.DaemonSshClient
import com.jetbrains.toolbox.gateway.ssh.daemon.DaemonSshFailureNotifier
import com.jetbrains.toolbox.platform.koin.WorkerScope
import kotlinx.coroutines.launch
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin factory functions that build the gateway's SSH clients, the daemon failure
// notifier, the reported failures worker and the host connection and remote tool
// launch components.
object ModuleKt {

  private fun createDaemonSshFailureNotifier(scope: Scope, parameters: ParametersHolder): DaemonSshFailureNotifier {
    return DaemonSshFailureNotifier(
      localLogCollector = scope.get(),
      osIntegrationManager = scope.get(),
      urlHandler = scope.get()
    )
  }

  private fun launchReportedFailuresWorker(worker: WorkerScope) {
    // The notifier is resolved inside the coroutine, so the lookup runs on the worker rather than
    // in the caller. If the worker scope is cancelled before the coroutine starts, no reported
    // failures are shown.
    worker.launch {
      val daemonSshFailureNotifier = worker.koinScope.get<DaemonSshFailureNotifier>()
      daemonSshFailureNotifier.showReportedFailures()
    }
  }

  /**
   * failureNotifier is resolved from the scope, so a DaemonSshFailureNotifier definition must
   * exist or creation fails.
   */
  private fun createDaemonSshClient(scope: Scope, parameters: ParametersHolder): DaemonSshClient {
    return DaemonSshClient(
      pluginApiConnectionInfoPreprocessor = scope.get(),
      sshPromptHandlerFactory = scope.get(),
      notifier = scope.get(),
      scope = scope.get()
    )
  }

  /**
   * Declared as SshClient, so code asking for SshClient gets this delegating client. Building it
   * resolves both the direct and the daemon client right away, so both need Koin definitions under
   * their own types.
   */
  private fun createSshClient(scope: Scope, parameters: ParametersHolder): SshClient {
    return DelegatingSshClient(
      settingsManager = scope.get(),
      directSshClient = scope.get(),
      daemonSshClient = scope.get()
    )
  }

  private fun createDirectSshClient(scope: Scope, parameters: ParametersHolder): DirectSshClient {
    return DirectSshClient(
      sshConnectionService = scope.get(),
      sshPromptHandlerFactory = scope.get(),
      pluginApiConnectionInfoPreprocessor = scope.get(),
      settingsManager = scope.get(),
      appScope = scope.get()
    )
  }

  private fun createHostConnectionMethodsFactory(scope: Scope, parameters: ParametersHolder): HostConnectionMethodsFactory {
    return HostConnectionMethodsFactory(
      builtInServer = scope.get(),
      handleManager = scope.get(),
      clientManager = scope.get(),
      visibilityManager = scope.get(),
      statisticsManager = scope.get(),
      clientConnectionTracker = scope.get(),
      clientProvider = scope.get(),
      discoveryService = scope.get(),
      coroutineScope = scope.get()
    )
  }

  private fun createRemoteToolLaunchHelperFactory(scope: Scope, parameters: ParametersHolder): RemoteToolLaunchHelperFactory {
    return RemoteToolLaunchHelperFactory(
      airProtocolHandler = scope.get(),
      availableTools = scope.get()
    )
  }

  /**
   * Uses the two factories built above, so both must be registered in the same reachable scope.
   */
  private fun createRemoteToolLaunchManagerFactory(scope: Scope, parameters: ParametersHolder): RemoteToolLaunchManagerFactory {
    return RemoteToolLaunchManagerFactory(
      hostConnectionMethodsFactory = scope.get(),
      remoteToolLaunchHelperFactory = scope.get(),
      toolToConnectionAssociationManager = scope.get(),
      notificationManager = scope.get(),
      snackbarManager = scope.get()
    )
  }

  /** The SSH clients (in this process, through the daemon, and the one that picks), and the launch factories. */
  internal val sshModule = org.koin.dsl.module {
    single { createDaemonSshFailureNotifier(this, it) }
    single { createDaemonSshClient(this, it) }
    single { createDirectSshClient(this, it) }
    single { createSshClient(this, it) }
    single { createHostConnectionMethodsFactory(this, it) }
    single { createRemoteToolLaunchHelperFactory(this, it) }
    single { createRemoteToolLaunchManagerFactory(this, it) }
  }
}
