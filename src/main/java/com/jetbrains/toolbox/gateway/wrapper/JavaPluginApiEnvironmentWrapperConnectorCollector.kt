/*
 * Adapts a collector of host tunnel connectors so it can receive raw interface values, forwarding
 * each value's tunnel connector.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.gateway.RawInterfaces

import kotlinx.coroutines.flow.FlowCollector

class JavaPluginApiEnvironmentWrapperConnectorCollector(
    private val collector: FlowCollector<HostTunnelConnector?>
) : FlowCollector<RawInterfaces?> {
    /**
     * A null value is passed on as null rather than skipped.
     */
    override suspend fun emit(value: RawInterfaces?) =
        collector.emit(value?.tunnelConnector)
}
