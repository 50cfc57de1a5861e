/*
 * Publishes the Space accounts as services for the space protocol, with automatic login and at
 * most one instance. serviceInstances mirrors the manager's account list as a StateFlow. connect
 * turns a Space config into a browser login, and disconnect logs out through the manager.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.services.ServiceGeneratorImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class SpaceServiceGeneratorImpl(
  private val manager: SpaceAccountProvider,
  private val spaceInstanceVerifier: SpaceInstanceVerifier,
  private val urlHandler: UrlHandler,
  coroutineScope: CoroutineScope
) : ServiceGeneratorImpl<SpaceServiceInstance>(
  supportedProto = "space",
  automaticallyLogin = true,
  supportsMultipleInstances = false
), SpaceServiceGenerator {
  /**
   * Eagerly starts collecting as soon as the object is built, so value is current before anyone
   * subscribes; it stays an empty list until accounts first emits.
   */
  override val serviceInstances: StateFlow<List<SpaceServiceInstance>> = manager.accounts
    .map { it }
    .stateIn(coroutineScope, started = SharingStarted.Eagerly, initialValue = listOf())

  override val fusId: String = "Space"

  override suspend fun connect(config: ServiceConfig) {
    // Configs of any other type are ignored without error.
    if (config !is SpaceServiceConfig) return

    val instanceUrl = config.instanceUrl
    // Login starts only against the verified URL; if verify throws, no login is initiated and no
    // browser page opens.
    val verifiedUrl = spaceInstanceVerifier.verify(instanceUrl)
    val loginUrl = manager.initiateLogin(verifiedUrl)
    urlHandler.openUrl(loginUrl)
  }

  override suspend fun disconnect(instanceId: String) {
    manager.logout(instanceId)
  }

  override val requiresLogin: Boolean get() = true
}
