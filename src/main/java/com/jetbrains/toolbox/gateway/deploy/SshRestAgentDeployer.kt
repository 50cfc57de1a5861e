/*
 * Deploys a Toolbox agent over an existing SSH connection and turns what the agent reports into
 * details for reaching its REST endpoint. The companion create builds the underlying
 * SshToolboxAgentDeployer. deployAgent starts the agent through that deployer. It then pairs the
 * agent's TCP REST address with a SOCKS proxy on the loopback interface at the SSH process's
 * dynamic forwarding port, so REST traffic is routed through the SSH tunnel.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.app.daemon.agent.client.AgentConnectionDetails
import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeployer
import com.jetbrains.toolbox.network.DownloadManager
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import kotlin.coroutines.coroutineContext

class SshRestAgentDeployer private constructor(
  private val toolboxAgentDeployer: SshToolboxAgentDeployer,
  private val sshConnection: SshConnection,
  private val environmentId: String,
  private val deploymentSettings: DeploymentSettings,
  private val descriptionState: MutableStateFlow<EnvironmentDescription>,
  private val forcefulDeploy: Boolean
) {
  suspend fun deployAgent(): AgentConnectionDetails {
    // The scope keeps the caller's context but gets a SupervisorJob parented to the caller's job.
    // Agent-connection coroutines are therefore cancelled with the caller, while one failing child
    // does not cancel its siblings. Dispatchers.IO suits blocking SSH work.
    val agentConnectionScope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job) + Dispatchers.IO)
    val (process, agentConnectionDetails) = toolboxAgentDeployer.startAgent(
      sshConnection, deploymentSettings, agentConnectionScope,
      descriptionState, environmentId, forcefulDeploy
    )

    val proxy = process.resolveRoute()
    // Only a TCP listen address is usable with the SOCKS route. Any other ListenOn variant throws
    // IllegalStateException, and by then the agent process has already been started.
    val localListenOn = agentConnectionDetails.restListenOn as? ListenOn.Tcp
                        ?: error("Failed to resolve REST listenOn: expected TCP listenOn, got ${agentConnectionDetails.restListenOn}")

    return AgentConnectionDetails(
      host = localListenOn.address,
      localPort = localListenOn.port,
      token = agentConnectionDetails.authToken,
      route = proxy
    )
  }

  private fun SshProcess.resolveRoute(): Proxy {
    // A null dynamic forwarding port means there is no SOCKS tunnel, so deployment fails here
    // instead of returning an unusable route. For example, port 1080 yields a SOCKS proxy at the
    // loopback host address on port 1080.
    val port = dynamicForwardingPort ?: error("Failed to resolve route: Dynamic forwarding port is null")

    return Proxy(Proxy.Type.SOCKS, InetSocketAddress(Inet4Address.getLoopbackAddress().hostAddress, port))
  }

  companion object {
    fun create(
      fileSystem: FileSystem,
      agentDistributionProvider: AgentDistributionProvider,
      downloadManager: DownloadManager,
      sshConnection: SshConnection,
      environmentId: String,
      deploymentSettings: DeploymentSettings,
      descriptionState: MutableStateFlow<EnvironmentDescription>,
      forcefulDeploy: Boolean,
      expectedFreeDiskSpaceMB: Int = 200,
      isOfflineMode: Boolean = false,
    ): SshRestAgentDeployer {
      return SshRestAgentDeployer(
        SshToolboxAgentDeployer(fileSystem, agentDistributionProvider, downloadManager, expectedFreeDiskSpaceMB, isOfflineMode),
        sshConnection, environmentId, deploymentSettings, descriptionState, forcefulDeploy
      )
    }
  }
}
