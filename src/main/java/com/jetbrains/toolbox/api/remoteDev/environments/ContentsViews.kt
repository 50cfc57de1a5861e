package com.jetbrains.toolbox.api.remoteDev.environments

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import kotlinx.coroutines.flow.StateFlow

/** How the program reaches an environment's contents; one or more of the traits below. */
interface EnvironmentContentsView {
    /** The agent may be replaced by a new deployment when versions differ. */
    val supportsRedeploy: Boolean get() = true
}

/** The program deploys its agent over SSH. */
interface SshEnvironmentContentsView : EnvironmentContentsView, WithDeploymentSettings {
    suspend fun getConnectionInfo(): SshConnectionInfo
}

/** The plugin itself hands the program a connection to the agent. */
interface AgentConnectionBasedEnvironmentContentsView : EnvironmentContentsView {
    suspend fun getAgentConnectionHandle(redeploy: Boolean): AgentConnectionHandle
}

/** The plugin forwards ports of the environment. */
interface PortForwardingCapableEnvironmentContentsView : EnvironmentContentsView {
    suspend fun getHostTunnelConnector(): HostTunnelConnector
}

/** How the agent is deployed. */
interface WithDeploymentSettings {
    val deploymentSettings: DeploymentSettings
}

/** The environment's IDEs are managed by hand; the plugin reports them. */
interface ManualEnvironmentContentsView : EnvironmentContentsView {
    enum class Status { AgentInstalled, AgentNotInstalled, AgentUnknown, AgentOutdated, Loading }

    /** An IDE found on the environment. */
    class ProductInfo(val displayName: String)

    val status: StateFlow<Status>
    val ideVersions: StateFlow<List<ProductInfo>>
}

/** A project of an environment known before the program connects to it. */
interface CachedProjectStub {
    val path: String
    val name: String? get() = null
    val location: String? get() = null
    val ideHint: String? get() = null
    val deleted: Boolean get() = false
    /** Runs before the project is opened. */
    suspend fun beforeProjectOpened() {}
}
