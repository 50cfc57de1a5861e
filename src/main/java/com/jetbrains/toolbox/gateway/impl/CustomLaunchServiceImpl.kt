/*
 * Scopes a shared launch service to one provider by turning each environment id into a global id
 * and forwarding the call unchanged.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.DevEnvironmentId

internal class CustomLaunchServiceImpl(
  private val providerId: String,
  private val globalLaunchService: CustomLaunchService
) : CustomLaunchService {

  override fun getProvider(environmentId: String): CustomLaunchService.Provider? {
    return globalLaunchService.getProvider(getId(environmentId))
  }

  override fun addProvider(environmentId: String, provider: CustomLaunchService.Provider) {
    return globalLaunchService.addProvider(getId(environmentId), provider)
  }

  override fun removeProvider(environmentId: String) {
    return globalLaunchService.removeProvider(getId(environmentId))
  }

  /**
   * The global key is the string form of the id built from this provider and the environment, so
   * different providers cannot share entries.
   */
  private fun getId(environmentId: String) = DevEnvironmentId.create(providerId, environmentId).toString()
}
