package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.ui.actions.ActionDescription

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Sealed, so every feature is one of the nested interfaces below and a `when` over them can be
 * exhaustive. getFeatures returns a list, so one environment may offer several at once.
 */
sealed interface DevEnvironmentFeature {
  /**
   * The environment can be connected and disconnected during its lifecycle.
   * E.g. SSH environment can exist and be available, but not currently connected.
   */
  interface Connectable : DevEnvironmentFeature {
    /**
     * Initiate the connection to the environment.
     * Return true if success.
     * If connection times out, nothing happens and false is returned.
     * Connection success timeout can be changed.
     */
    suspend fun connect(timeout: Duration = 60.toDuration(DurationUnit.SECONDS)): Boolean

    /**
     * Initiate the disconnection from the environment.
     * If the close happens asynchronously, it should eventually result in DevEnvironmentState.created state.
     */
    fun disconnect()
  }

  /**
   * The environment contains a deployed instance of the backend.
   * E.g. SSH, Coder, Gitpod, etc.
   * This is an opportunity for a particular env implementation to specify details that can be changed at runtime.
   */
  interface Deployable : DevEnvironmentFeature {
    /**
     * Can reinstall the currently deployed backend.
     *
     * @param skipCache May be used to avoid using the backend copy available locally (for example: SSH env)
     */
    fun redeploy(skipCache: Boolean)

    /**
     * Lets a caller to know about the currently deployed version of the backend. Useful in case the caller doesn't
     * know about the state that is only available to the implementor of this interface
     */
    val currentDeployTarget: MutableStateFlow<DeploymentTarget>?
  }

  /**
   * The version of the plugin can have visual elements in addition to the information provided by the
   * Gateway plugin API. This API offers the extra options available to the version of the plugin that was
   * delivered in the same version of the Toolbox App.
   */
  interface WithPluginProvidedActions : DevEnvironmentFeature {
    /**
     * Kept apart from DevEnvironment.actions. These are the extras that only the plugin version
     * shipped with the same Toolbox App version knows how to provide.
     */
    val actions: StateFlow<List<ActionDescription>>
  }
}
