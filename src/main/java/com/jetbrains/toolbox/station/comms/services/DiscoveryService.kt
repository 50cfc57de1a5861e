package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.discovery.IntelliJToolInformation
import com.intellij.station.comms.common.utils.StationConstants
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** An IDE that introduced itself to the program's station server. */
data class IdeConnection(
    val connectionId: String,
    val productCode: String,
    val toolVersion: String,
    val pid: Long,
    /** The Unix-domain socket of the IDE's own services. */
    val socketAddress: String,
    /** The endpoints that the IDE serves. */
    val knownSocketPaths: Set<String>,
    val extraInformation: IntelliJToolInformation?,
) {
    val intelliJToolInformation: IntelliJToolInformation? get() = extraInformation

    /** Whether the IDE serves the endpoint of [metaInfo]. */
    fun supports(metaInfo: ServiceMetaInfo<*, *>): Boolean = metaInfo.endpoint in knownSocketPaths
}

/** The IDEs connected to the program's station server. */
interface DiscoveryService {
    val connectionsFlow: StateFlow<List<IdeConnection>>
    val activeConnections: StateFlow<List<IdeConnection>> get() = connectionsFlow

    /** The statuses that the IDE reports, the latest first to a new subscriber. */
    fun ideStatus(connection: IdeConnection): SharedFlow<IdeStatus>

    /** The IDE that sent a request, by the id header it sends; null for an unknown IDE. */
    fun getIdeConnectionOrNull(context: HttpContext): IdeConnection? {
        val ideId = context.headers[StationConstants.ideIdHeader] ?: return null
        return connectionsFlow.value.firstOrNull { it.connectionId == ideId }
    }
}
