package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [Flow] that maps each value of [source] into a list of [DataloreServiceInstance]
 * for the downstream collector.
 */
class DataloreInstancesFlow(private val source: Flow<*>) : Flow<List<DataloreServiceInstance>> {
    override suspend fun collect(collector: FlowCollector<List<DataloreServiceInstance>>) {
        // Every collect call starts a fresh collection of source, with each value passed through
        // the wrapping collector.
        source.collect(DataloreInstancesMapCollector(collector))
    }
}
