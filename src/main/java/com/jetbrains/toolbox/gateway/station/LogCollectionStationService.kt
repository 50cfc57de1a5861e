package com.jetbrains.toolbox.gateway.station

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

@Serializable
data class LogCollectionRequest(val remoteChannelId: String? = null)

/** [path] is the archive of the collected logs on this machine, null when nothing was collected. */
@Serializable
data class LogCollectionResponse(val path: String?)

object LogCollectionMetaInfo : KotlinServiceMetaInfo<LogCollectionRequest, LogCollectionResponse>(serializer(), serializer()) {
  override val endpoint: String = "/remoteDev/getLogs"
}

/**
 * A thin client connected through the program asks for the logs of its remote environment; the
 * connection is found by the IDE id header of the request.
 */
class LogCollectionStationService(
  private val logArchiveCollector: RemoteDevLogArchiveCollector,
  private val clientConnectionTracker: ClientConnectionTracker,
) : StationRestRequestHandler<LogCollectionRequest, LogCollectionResponse> {
  override val metaInfo = LogCollectionMetaInfo

  override suspend fun handle(request: LogCollectionRequest, context: HttpContext): LogCollectionResponse {
    val connection = clientConnectionTracker.tryFindConnectionByIdeId(context)
      ?: throw StationHttpException(404, "No remote connection for this IDE")
    val archive = logArchiveCollector.collectAllLogs(connection.environmentId, request.remoteChannelId, false)
    return LogCollectionResponse(archive?.toString())
  }
}
