package com.jetbrains.toolbox.agentNetworkApi.logs

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/** The agent's and its tools' logs, as one zip. */
@Rpc
interface LogsCollectorService {
    /** A zip of the agent's logs, with those of the tool in [channelId] when given and [includeToolLogs]. */
    fun collectLogs(channelId: RemoteChannelId?, includeToolLogs: Boolean): Flow<MultipartBlobDto>
    suspend fun logExists(channelId: RemoteChannelId): Boolean
}
