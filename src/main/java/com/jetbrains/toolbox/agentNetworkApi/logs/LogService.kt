package com.jetbrains.toolbox.agentNetworkApi.logs

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/** The agent's log, streamed to the client as structured log lines. */
@Rpc
interface LogService {
    fun getLogs(): Flow<String>
}
