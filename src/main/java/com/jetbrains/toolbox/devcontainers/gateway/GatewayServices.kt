/*
 * Reports the Gateway integration as available when Koin's root scope can resolve an
 * AgentDistributionProvider; getOrNull returns null instead of throwing when none is registered.
 */
package com.jetbrains.toolbox.devcontainers.gateway

import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import org.koin.core.component.KoinComponent

class GatewayServices : KoinComponent {

  @OptIn(org.koin.core.annotation.KoinInternalApi::class)
  fun isGatewayIntegrationAvailable(): Boolean {
    return getKoin().scopeRegistry.rootScope.getOrNull<AgentDistributionProvider>() != null
  }
}
