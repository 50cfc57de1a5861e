/*
 * Builds EnvironmentConnectionImpl instances by combining per-call environment inputs with five
 * collaborators held by the factory: the deploy process, client factory, raw-interfaces factory,
 * statistics manager and SSH client. Every connection created by one factory instance shares those
 * collaborators. The state flows, deploy target and scope passed to create belong to the caller
 * and differ per connection.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class EnvironmentConnectionFactoryImpl(
    private val deployProcess: DeployProcess,
    private val clientFactory: RemoteToolboxClientFactory,
    private val rawInterfacesFactory: RawInterfacesFactory,
    private var statisticsManager: StatisticsManager,
    private val sshClient: SshClient
) : EnvironmentConnectionFactory {
    override fun create(
        devEnvironment: DevEnvironment,
        features: List<DevEnvironmentFeature>,
        contentsView: EnvironmentContentsView,
        agentState: MutableStateFlow<AgentState>,
        agentDescriptionState: MutableStateFlow<EnvironmentDescription>,
        deployTarget: DeploymentTarget,
        redeploy: Boolean,
        environmentScope: CoroutineScope
    ): EnvironmentConnectionImpl {
        // Several parameter names change on the way through: features becomes
        // devEnvironmentFeatures, agentDescriptionState becomes descriptionState, deployTarget
        // becomes forcedDeployTarget, and environmentScope becomes outerScope. The state flow
        // references are passed on as they are, so the connection and the caller observe and
        // update the same flows.
        return EnvironmentConnectionImpl(
            devEnvironment = devEnvironment,
            devEnvironmentFeatures = features,
            contentsView = contentsView,
            agentState = agentState,
            descriptionState = agentDescriptionState,
            forcedDeployTarget = deployTarget,
            outerScope = environmentScope,
            deployProcess = deployProcess,
            clientFactory = clientFactory,
            rawInterfacesFactory = rawInterfacesFactory,
            statisticsManager = statisticsManager,
            sshClient = sshClient,
            redeploy = redeploy
        )
    }
}
