/*
 * Describes a service that publishes its instances and info as state flows, connects from a config
 * and disconnects one instance by its id.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.valueMatches
import kotlinx.coroutines.flow.StateFlow

interface Service<I : ServiceInstance> {
    val id: String

    val fusId: String

    val serviceInstances: StateFlow<List<I>>

    val allowsMultipleInstances: Boolean

    val requiresLogin: Boolean

    suspend fun connect(config: ServiceConfig)

    suspend fun disconnect(instanceId: String)

    val info: StateFlow<ServiceInfo>

    fun update(serviceInfo: ServiceInfo): Boolean

    /**
     * Matches only on the name in info's current value, read at call time, so later info changes
     * affect the result.
     */
    fun matches(filter: String): Boolean = valueMatches(info.value.name, filter)
}
