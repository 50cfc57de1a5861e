/*
 * Declares the per-connection bundle of the agent's RPC services, and the factory that builds it
 * from an environment, its RPC client, its tunnel connector and the environment's scope. Callers
 * read the services directly as properties. The managers built on them come from methods that take
 * the coroutine scope where their state is published.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.CommandExecutorService
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolboxRefreshService
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStoreImpl
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.tools.IntellijToolBuildQuery
import com.jetbrains.toolbox.tools.ToolSettingsManager
import kotlinx.coroutines.CoroutineScope

/** The agent's services over one connection, with the managers built on them. */
interface RawInterfaces {
    val remoteToolService: ToolManipulationService
    val projectManipulationService: ProjectManipulationService
    val toolProcessService: ToolProcessService
    val toolLauncherService: ToolLauncherService
    val settingsService: SettingsService
    val remoteProxyPasswordStore: RemoteProxyPasswordStoreImpl
    val diskUsageService: DiskUsageService
    val logsCollectorService: LogsCollectorService
    /**
     * Also the default of clientAfterRunConnector, so an implementation that does not override
     * that property hands the hooks this same connector.
     */
    val tunnelConnector: HostTunnelConnector
    val pluginApiToolPathProviderService: PluginApiToolPathProviderService
    val toolboxRefreshService: ToolboxRefreshService
    val commandExecutorService: CommandExecutorService
    /**
     * The connection's RPC client itself, offered alongside the typed services.
     */
    val rawRpcClient: ToolboxKrpcClient
    val connectionScope: CoroutineScope
    /** What the environment's after-connection hooks get to reach the IDEs they start: the connection's forwarder. */
    val clientAfterRunConnector: HostTunnelConnector get() = tunnelConnector

    /**
     * Each of these three takes the scope in which the built manager publishes its state, so the
     * caller, not this interface, chooses that scope.
     */
    fun getEnvironmentDescriptorManager(publishCoroutineScope: CoroutineScope): EnvironmentDescriptorManager
    fun getToolStateManager(publishCoroutineScope: CoroutineScope): RemoteToolStateManager
    fun getToolSettingsManager(publishCoroutineScope: CoroutineScope): ToolSettingsManager
    fun getRemoteDataManager(): RemoteDataManager
    val remoteIdeaToolBuildQuery: IntellijToolBuildQuery
}

/** Builds the [RawInterfaces] of a new connection to an environment's agent. */
interface RawInterfacesFactory {
    /**
     * The result wraps [toolboxConnection] and [hostTunnelConnector]; [environmentScope] is the
     * environment's scope, passed in separately from the connection.
     */
    fun createRawInterfaces(
        devEnvironment: DevEnvironment,
        toolboxConnection: ToolboxKrpcClient,
        hostTunnelConnector: HostTunnelConnector,
        environmentScope: CoroutineScope,
    ): RawInterfaces
}
