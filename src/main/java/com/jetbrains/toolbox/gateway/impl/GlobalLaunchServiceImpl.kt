/*
 * Keeps a thread-safe map from environment id to a custom launch provider. Because registration
 * uses putIfAbsent, a second add for the same id keeps the first provider until removeProvider
 * clears that id.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.CustomLaunchService
import java.util.concurrent.ConcurrentHashMap

class GlobalLaunchServiceImpl: CustomLaunchService {
  private val providers = ConcurrentHashMap<String, CustomLaunchService.Provider>()

  override fun getProvider(environmentId: String) = providers[environmentId]

  override fun addProvider(environmentId: String, provider: CustomLaunchService.Provider) {
    providers.putIfAbsent(environmentId, provider)
  }

  override fun removeProvider(environmentId: String) {
    providers.remove(environmentId)
  }
}
