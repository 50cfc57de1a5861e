/*
 * Builds, for one dev environment connection, a bundle of RPC service stubs obtained from a
 * kotlinx.rpc client, plus factories for the managers that sit on top of them. createRawInterfaces
 * first derives a connection scope tied to the connection's job and creates the stubs. It then
 * starts remote configuration and the auto-update subscription in that scope, and returns an
 * anonymous RawInterfaces object over the stubs. Managers that publish state get a scope from
 * createConnectionBoundScope, which is cancelled when either the connection or the caller's
 * publish scope ends. subscribeToAutoUpdates forwards every auto-update event to the
 * ToolCounterpartManager as a build counterpart.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.CommandExecutorService
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolboxRefreshService
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStoreImpl
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.impl.RemoteDataManagerImpl
import com.jetbrains.toolbox.gateway.impl.RemoteEnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.impl.RemoteIntellijToolBuildQuery
import com.jetbrains.toolbox.gateway.impl.RemoteToolSettingsManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.tools.IntellijToolBuildQuery
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.withService

/**
 * Holds dependencies shared by every connection; each createRawInterfaces call adds only
 * per-connection state on top of them.
 */
class RawInterfacesFactoryImpl(
  private val toolCounterpartManager: ToolCounterpartManager,
  private val toolLogCollector: ToolLogCollector,
  private val i18n: StateFlow<I18n>,
  private val remoteToolboxConfigurationManager: RemoteToolboxConfigurationManager,
  private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
  private val keychain: Keychain,
  private val coroutineScope: CoroutineScope,
  private val imageCache: ImageCache,
  private val coroutineExceptionHandler: CoroutineExceptionHandler,
) : RawInterfacesFactory {
  /**
   * Each call yields an independent set of stubs and managers. It also launches two coroutines as
   * side effects, so calling it twice for one connection configures and subscribes twice.
   */
  override fun createRawInterfaces(
    devEnvironment: DevEnvironment,
    toolboxConnection: ToolboxKrpcClient,
    hostTunnelConnector: HostTunnelConnector,
    environmentScope: CoroutineScope,
  ): RawInterfaces {
    // Scope whose supervisor job is a child of the connection's job, so it ends with the connection
    val connectionScope =
      CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(parent = toolboxConnection.coroutineContext.job))
    // withService picks the service interface from the declared type, so the explicit type on each
    // of these vals is what selects the stub.
    val progressStateService: NetworkProgressStateService = toolboxConnection.withService()
    val settingsService: SettingsService = toolboxConnection.withService()
    val toolManipulationService: ToolManipulationService = toolboxConnection.withService()
    val toolProcessService: ToolProcessService = toolboxConnection.withService()
    val toolSettingsService: ToolSettingsService = toolboxConnection.withService()
    val toolLauncherService: ToolLauncherService = toolboxConnection.withService()
    val logsCollectorService: LogsCollectorService = toolboxConnection.withService()
    val projectManipulationService: ProjectManipulationService = toolboxConnection.withService()
    val diskUsageService: DiskUsageService = toolboxConnection.withService()
    val toolboxRefreshService: ToolboxRefreshService = toolboxConnection.withService()
    val networkDataService: NetworkDataService = toolboxConnection.withService()
    // The one data manager instance is shared by getRemoteDataManager and every tool state
    // manager; it runs in connectionScope, so its work stops with the connection.
    val remoteDataManager = RemoteDataManagerImpl(networkDataService, connectionScope, imageCache)
    val pluginApiToolPathProviderService: PluginApiToolPathProviderService = toolboxConnection.withService()
    val commandExecutorService: CommandExecutorService = toolboxConnection.withService()

    // Configuration runs asynchronously and the method returns without waiting, so callers can use
    // the stubs before configure finishes. Because the scope's job is a SupervisorJob, a failure
    // here does not cancel the sibling subscription.
    connectionScope.launch {
      remoteToolboxConfigurationManager.configure(toolboxConnection, devEnvironment)
    }
    // The subscription stays active until connectionScope is cancelled, which happens when the
    // connection's job ends.
    subscribeToAutoUpdates(connectionScope, toolManipulationService, toolCounterpartManager)

    return object : RawInterfaces {
      override val remoteToolService: ToolManipulationService = toolManipulationService

      override val projectManipulationService: ProjectManipulationService = projectManipulationService

      // Plain members, not overrides; the manager factories below resolve these names to these
      // members.
      val progressStateService: NetworkProgressStateService = progressStateService

      // The qualified this is required: an unqualified name here would refer to this very property
      // while it is still uninitialised.
      val toolCounterpartManager: ToolCounterpartManager = this@RawInterfacesFactoryImpl.toolCounterpartManager

      override val toolProcessService: ToolProcessService = toolProcessService

      override val toolLauncherService: ToolLauncherService = toolLauncherService

      override val settingsService: SettingsService = settingsService

      // Proxy passwords are stored in the keychain under this environment's id; one store is
      // created per RawInterfaces.
      override val remoteProxyPasswordStore: RemoteProxyPasswordStoreImpl =
        RemoteProxyPasswordStoreImpl(keychain, devEnvironment.id)

      override val diskUsageService: DiskUsageService = diskUsageService

      override val logsCollectorService: LogsCollectorService = logsCollectorService

      override val tunnelConnector: HostTunnelConnector = hostTunnelConnector

      override val pluginApiToolPathProviderService: PluginApiToolPathProviderService =
        pluginApiToolPathProviderService

      override val toolboxRefreshService: ToolboxRefreshService = toolboxRefreshService

      override val commandExecutorService: CommandExecutorService = commandExecutorService

      // Returns a new manager on each call, publishing in the caller's scope without binding it to
      // the connection.
      override fun getEnvironmentDescriptorManager(publishCoroutineScope: CoroutineScope): EnvironmentDescriptorManager =
        RemoteEnvironmentDescriptorManager.safe(settingsService, publishCoroutineScope)

      // The manager's scope ends when either the connection or publishCoroutineScope ends, so the
      // manager cannot outlive a dropped connection.
      override fun getToolStateManager(publishCoroutineScope: CoroutineScope): RemoteToolStateManager {
        val managerScope = createConnectionBoundScope(connectionScope, publishCoroutineScope)
        return RemoteToolStateManager(
          toolManipulationService,
          progressStateService,
          remoteDataManager,
          toolCounterpartManager,
          i18n,
          coroutineExceptionHandler,
          managerScope
        )
      }

      // Like the descriptor manager, this is rebuilt on every call and uses the publish scope
      // directly.
      override fun getToolSettingsManager(publishCoroutineScope: CoroutineScope): ToolSettingsManager =
        RemoteToolSettingsManager.safe(
          devEnvironment.id,
          toolSettingsService,
          toolManipulationService,
          logsCollectorService,
          toolCounterpartManager,
          toolLogCollector,
          remoteDevLogArchiveCollector,
          publishCoroutineScope
        )

      override fun getRemoteDataManager(): RemoteDataManager = remoteDataManager

      // Because this is a getter, each read fetches a fresh service stub and a new wrapper;
      // nothing is cached.
      override val remoteIdeaToolBuildQuery: IntellijToolBuildQuery get() {
        val intellijToolBuildQueryService = toolboxConnection.withService<IntellijToolBuildQueryService>()
        return RemoteIntellijToolBuildQuery(intellijToolBuildQueryService)
      }

      // Exposes the raw client and scope to callers that need services not wrapped here.
      override val rawRpcClient: ToolboxKrpcClient = toolboxConnection

      override val connectionScope: CoroutineScope = connectionScope
    }
  }
}

/**
 * Creates a scope that is a child of the connection scope and gets cancelled
 * as soon as the publish scope completes.
 */
internal fun createConnectionBoundScope(connectionScope: CoroutineScope, publishCoroutineScope: CoroutineScope): CoroutineScope {
    // Parenting to the connection job means a cancelled connection cascades into this job. As a
    // SupervisorJob, one failing child does not cancel its siblings.
    val serverSideRawInterfacesJob = SupervisorJob(connectionScope.coroutineContext.job)
    // Fires on any completion of the publish job, whether normal, failed or cancelled, and cancels
    // the bound job.
    val cleaningJob = publishCoroutineScope.coroutineContext.job.invokeOnCompletion {
        serverSideRawInterfacesJob.cancel()
    }

    // If the bound job finishes first (for example when the connection drops), the handler left on
    // the still-running publish job is disposed, so it no longer holds this job.
    serverSideRawInterfacesJob.invokeOnCompletion {
        cleaningJob.dispose()
    }
    // Keeps the connection scope's other context elements but swaps in the bound job.
    return CoroutineScope(connectionScope.coroutineContext + serverSideRawInterfacesJob)
}

internal fun subscribeToAutoUpdates(
    scope: CoroutineScope,
    toolManipulationService: ToolManipulationService,
    toolCounterpartManager: ToolCounterpartManager
) {
    scope.launch {
        toolManipulationService.autoUpdates().collect {
            // Each event becomes a Build counterpart from its target's toolId and buildNumber. If
            // the flow throws, this coroutine ends and no further updates are forwarded.
            toolCounterpartManager.onUpdate(ToolCounterpart.Build(it.target.toolId, it.target.buildNumber))
        }
    }
}
