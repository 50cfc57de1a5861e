/*
 * Contract for creating and removing service instances: connect turns a generator id and config
 * into an instance, disconnect removes one by its instance id.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import kotlinx.coroutines.flow.StateFlow

interface ServiceManager {
  val serviceGenerators: List<ServiceGenerator<ServiceInstance>>
  /**
   * Holds the current list of connected instances; collectors see every later update.
   */
  val serviceInstances: StateFlow<List<ServiceInstance>>

  suspend fun connect(generatorId: String, config: ServiceConfig)

  suspend fun disconnect(instanceId: String)
}
