/*
 * Presents a flow of raw interface values as a flow of host tunnel connectors, which nothing maps
 * until collection starts.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.gateway.RawInterfaces

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class JavaPluginApiEnvironmentWrapperConnectorFlow(
    private val flow: Flow<RawInterfaces?>
) : Flow<HostTunnelConnector?> {
    /**
     * Each collect call collects the upstream flow again, through a fresh mapping collector.
     */
    override suspend fun collect(collector: FlowCollector<HostTunnelConnector?>) =
        flow.collect(JavaPluginApiEnvironmentWrapperConnectorCollector(collector))
}
