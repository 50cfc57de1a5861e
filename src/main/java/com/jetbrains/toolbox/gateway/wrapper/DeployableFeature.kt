/*
 * Exposes redeployment for an environment. It offers the wrapper's forced deployment target only
 * when the contents' settings name none. Redeploying sets the wrapper's redeploy flag and then
 * runs its reconnect action.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.WithDeploymentSettings
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import kotlinx.coroutines.flow.MutableStateFlow

class DeployableFeature(
  contentsView: EnvironmentContentsView,
  private val wrapper: JavaPluginApiEnvironmentWrapper
) : DevEnvironmentFeature.Deployable {
  // The forced target only applies when the settings don't already name one
  override val currentDeployTarget: MutableStateFlow<DeploymentTarget>? =
    if ((contentsView as WithDeploymentSettings).deploymentSettings.deploymentTarget == null)
      wrapper.forcedDeploymentTarget
    else
      null


  override fun redeploy(force: Boolean) {
    // The flag is set before the reconnect action runs.
    wrapper.redeployFlow.value = true
    wrapper.reconnectAction.run()
  }
}
