/*
 * Binds the AgentNetworkApiInfo object as the Koin singleton that serves
 * AgentNetworkApiInfoProvider.
 */
package com.jetbrains.toolbox.agentNetworkApiUtils

import org.koin.dsl.module

val agentNetworkApiUtilsModule = module {
  single<AgentNetworkApiInfoProvider> { AgentNetworkApiInfo }
}
