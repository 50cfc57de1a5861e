/*
 * A request to run either an argument list or a script text, each with its own environment
 * variables. Because the interface is sealed, kotlinx.serialization records which of the two kinds
 * was sent, along with its fields.
 */
package com.jetbrains.toolbox.agentNetworkApi.commandExecutor.dto

import kotlinx.serialization.Serializable

@Serializable
sealed interface CommandExecutionRequestDto {
    @Serializable
    data class Command(val command: List<String>, val environment: Map<String, String>) : CommandExecutionRequestDto
    @Serializable
    data class Script(val script: String, val environment: Map<String, String>) : CommandExecutionRequestDto
}

/** What the command printed, Base64-encoded, and its exit code. */
@Serializable
data class CommandExecutionResultDto(val stdout: String, val stderr: String, val exitCode: Int)
