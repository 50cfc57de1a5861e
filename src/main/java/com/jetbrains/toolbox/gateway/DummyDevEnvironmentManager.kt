/*
 * Implements DevEnvironmentManager as a no-op: the provider list stays empty, and adding or
 * removing a provider changes nothing.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DummyDevEnvironmentManager : DevEnvironmentManager {
  override val providers: StateFlow<List<DevEnvironmentProvider>> = MutableStateFlow(emptyList())

  override fun addProvider(provider: DevEnvironmentProvider) {}

  override fun removeProvider(provider: DevEnvironmentProvider) {}
}
