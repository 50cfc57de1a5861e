/*
 * Declares how the connection for one environment is built: the caller hands over the environment,
 * its features and contents view, the deploy target, and the two mutable state flows that the
 * connection writes its agent state and description into.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.states.AgentState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Builds the connection of one environment; the environment wrapper calls it for each new connection.
 */
interface EnvironmentConnectionFactory {
    /**
     * Each call makes a new connection. The state flows passed in are the caller's own objects, so
     * whatever the connection writes to them is what the caller observes.
     */
    fun create(
        devEnvironment: DevEnvironment,
        features: List<DevEnvironmentFeature>,
        contentsView: EnvironmentContentsView,
        agentState: MutableStateFlow<AgentState>,
        agentDescriptionState: MutableStateFlow<EnvironmentDescription>,
        deployTarget: DeploymentTarget,
        redeploy: Boolean,
        environmentScope: CoroutineScope
    ): EnvironmentConnection
}
