package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.feed.Service
import kotlinx.coroutines.flow.StateFlow

/**
 * Makes and keeps the connected instances of one kind of service the feed lists (a collaboration server, a notebook
 * service): [connect] adds one, [disconnect] removes one by its instance id.
 */
interface ServiceGenerator<out I : ServiceInstance> {
    val id: String

    val instances: StateFlow<List<I>>

    /** Looks the instances up again (a scheduled task calls this). */
    suspend fun refresh()

    /** Takes the feed's entry for a service; one with another id is ignored. */
    fun update(service: Service)

    suspend fun connect(config: ServiceConfig)

    suspend fun disconnect(instanceId: String)
}

/** One connected service, kept by the generator that made it. */
interface ServiceInstance {
    val id: String

    val parent: ServiceGenerator<ServiceInstance>
}
