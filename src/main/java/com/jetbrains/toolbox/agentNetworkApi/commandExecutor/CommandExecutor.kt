package com.jetbrains.toolbox.agentNetworkApi.commandExecutor

import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.dto.CommandExecutionRequestDto
import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.dto.CommandExecutionResultDto
import kotlinx.rpc.annotations.Rpc

/** Runs commands on the agent's machine for a plugin. */
@Rpc
interface CommandExecutorService {
    suspend fun execute(request: CommandExecutionRequestDto): CommandExecutionResultDto
}
