package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.StateFlow

/**
 * Entry point for interaction with the plugins installed in the app, and also the environments and their data.
 */
interface DevEnvironmentManager {
  /**
   * A StateFlow, so collectors get the current provider list immediately and then each new list as
   * providers are added or removed.
   */
  val providers: StateFlow<List<DevEnvironmentProvider>>

  /**
   * Adds the given [DevEnvironmentProvider] instance to the list of providers.
   */
  fun addProvider(provider: DevEnvironmentProvider)

  /**
   * Removes the given [DevEnvironmentProvider] instance from the list of providers.
   * Called upon plugin uninstall. Might be useful at some point to close all the resources.
   *
   * Removing providers might be a tricky feature, since it can have plugins from different publishers that
   * interact in unknowable ways.
   */
  fun removeProvider(provider: DevEnvironmentProvider)
}
