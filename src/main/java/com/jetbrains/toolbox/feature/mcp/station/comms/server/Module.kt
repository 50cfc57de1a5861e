/*
 * Registers the transient client application entity and, as soon as the module loads, starts a
 * coroutine that copies every new list of station connections into that entity.
 */
package com.jetbrains.toolbox.feature.mcp.station.comms.server

import com.jetbrains.toolbox.platform.koin.rhizomeEntity
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Keeps the IDEs connected to the station server listed as MCP client applications. */
val mcpStationCommsServer = module {
  rhizomeEntity(IntellijTransientClientApplication)

  // createdAtStart makes Koin build this single eagerly, so collection starts without anyone
  // asking for the Job. The Job is the handle of that collector.
  single<Job>(named("mcpStationCommsServerCoroutines"), createdAtStart = true) {
    val discoveryService = get<DiscoveryService>()
    get<CoroutineScope>().launch {
      // Each emitted list is applied whole inside one change transaction.
      discoveryService.connectionsFlow.collect { connections -> change { IntellijTransientClientApplication.sync(connections) } }
    }
  }
}
