/*
 * Deploys the agent over an existing SSH connection and returns a way to reach it. startDeploy
 * runs the deployer's startAgent under a time limit, in a supervisor scope tied to the
 * connection's job. It then forwards the RPC endpoint the agent reports through the agent's SSH
 * process. The result pairs that forwarded connection handle with a tunnel connector built on the
 * same process. Only TCP endpoints are accepted; other kinds fail the deploy.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeployer
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.gateway.ssh.SshPortForwarder
import com.jetbrains.toolbox.gateway.ssh.connection.SshHostTunnelConnector
import com.jetbrains.toolbox.gateway.states.AgentState

import java.net.InetAddress

import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

class DeployProcess(
  private val toolboxAgentDeployer: SshToolboxAgentDeployer,
  private val globalCoroutineScope: CoroutineScope,
) {
  /**
   * Everything startAgent needs; the two state flows are handed to it, so it can update them while
   * it runs.
   */
  class DeploymentInputs(
    val environmentId: String, //id of the environment which we are deploying pipe.
    val sshConnection: SshConnection,
    val agentState: MutableStateFlow<AgentState>,
    val descriptionState: MutableStateFlow<EnvironmentDescription>,
    val deploymentSettings: DeploymentSettings,
    val forcefulDeploy: Boolean,
  )

  /**
   * The internal constructor means only code in this module can build an output.
   */
  data class DeploymentOutputs internal constructor(
    val agentConnectionHandle: AgentConnectionHandle,
    val tunnelConnector: HostTunnelConnector
  )

  suspend fun startDeploy(inputs: DeploymentInputs, connectionContext: CoroutineContext): DeploymentOutputs {
    // Supervisor scope under the connection's job; cancelling it will cancel all the children
    val agentConnectionScope = CoroutineScope(connectionContext + SupervisorJob(connectionContext.job) + Dispatchers.IO)

    /**
     * 300 seconds is five minutes for the whole startAgent call, including any forced redeploy.
     */
    val deployTimeout = 300.toDuration(DurationUnit.SECONDS)

    /**
     * On timeout, withTimeoutOrNull yields null, so the elvis branch throws DeployTimeout carrying
     * the limit.
     */
    val (agentCommand, connectionDetails) = withTimeoutOrNull(deployTimeout) {
      toolboxAgentDeployer.startAgent(
        inputs.sshConnection,
        inputs.deploymentSettings,
        agentConnectionScope,
        inputs.descriptionState,
        inputs.environmentId,
        inputs.forcefulDeploy,
      )
    } ?: throw DeployError.DeployTimeout(deployTimeout)

    val agentConnectionHandle = forwardAgentPort(
      agentCommand,
      connectionDetails.rpcListenOn,
      connectionDetails.authToken,
      agentConnectionScope
    )

    /**
     * The tunnel connector gets the global scope, not the agent connection scope, so cancelling
     * the connection's job does not cancel work it starts there.
     */
    return DeploymentOutputs(
      agentConnectionHandle,
      SshHostTunnelConnector(agentCommand, globalCoroutineScope)
    )
  }

  private fun forwardAgentPort(
    agentCommand: SshProcess,
    listenOn: ListenOn,
    authToken: String,
    agentConnectionScope: CoroutineScope,
  ): AgentConnectionHandle {
    // The branches cover all three listener kinds, and only TCP can be forwarded.
    return when (listenOn) {
      is ListenOn.Tcp -> {
        // getByName resolves the agent's reported host string and throws UnknownHostException if
        // it cannot be resolved.
        SshPortForwarder.forwardAgentConnection(
          InetAddress.getLoopbackAddress(),
          InetAddress.getByName(listenOn.address),
          listenOn.port,
          authToken,
          agentCommand,
          agentConnectionScope
        )
      }

      is ListenOn.Uds -> throw DeployError.SshDeployFailed("Toolbox Agent listens on unsupported protocol: ${listenOn.presentableAddress}")

      is ListenOn.Udp -> throw DeployError.SshDeployFailed("Toolbox Agent listens on unsupported protocol: ${listenOn.presentableAddress}")
    }
  }
}
