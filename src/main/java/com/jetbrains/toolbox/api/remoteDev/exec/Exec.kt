package com.jetbrains.toolbox.api.remoteDev.exec

import com.jetbrains.toolbox.api.remoteDev.EnvironmentId

/** What a command on an environment printed, and its exit code. */
class ExecutionResult(val stdout: ByteArray, val stderr: ByteArray, val exitCode: Int)

/** Runs commands on an environment through the program's agent. */
interface RemoteEnvironmentExecutor {
    suspend fun executeCommand(environmentId: EnvironmentId, command: List<String>, environment: Map<String, String> = emptyMap()): ExecutionResult
    suspend fun executeScript(environmentId: EnvironmentId, script: String, environment: Map<String, String> = emptyMap()): ExecutionResult
}
