/*
 * Runs commands or scripts in a remote environment and turns the reply into an ExecutionResult.
 * Both public methods share one path: build the matching request variant, resolve the
 * environment's command executor service, execute, then Base64-decode stdout and stderr into bytes
 * while passing the exit code through unchanged. Instances come only from the companion's create,
 * since the constructor is private.
 */
package com.jetbrains.toolbox.gateway.wrapper.exec

import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.CommandExecutorService
import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.dto.CommandExecutionRequestDto
import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.dto.CommandExecutionResultDto
import com.jetbrains.toolbox.api.remoteDev.EnvironmentId
import com.jetbrains.toolbox.api.remoteDev.exec.ExecutionResult
import com.jetbrains.toolbox.api.remoteDev.exec.RemoteEnvironmentExecutor
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
class RemoteEnvironmentExecutorImpl private constructor(
  private val providerId: String,
  private val devEnvironmentManager: DevEnvironmentManager
) : RemoteEnvironmentExecutor {

  private suspend fun getExecutorService(environmentId: EnvironmentId): CommandExecutorService {
    val devEnvironmentId = DevEnvironmentId.create(providerId, environmentId.value)
    // An unknown environment throws IllegalStateException through error, so callers get an
    // exception rather than a null result.
    val environment = devEnvironmentManager.findEnvironment(devEnvironmentId) ?: error("Environment not found: $environmentId")
    // The service is taken from the first non-null value of the environment's raw interfaces flow.
    // It is looked up again on every request and is not cached.
    return environment.rawInterfaces.firstNotNull().commandExecutorService
  }

  override suspend fun executeCommand(environmentId: EnvironmentId, command: List<String>, environment: Map<String, String>): ExecutionResult {
    val request = CommandExecutionRequestDto.Command(command, environment)
    val response = executeRequest(environmentId, request)
    return response.toExecutionResult()
  }

  override suspend fun executeScript(environmentId: EnvironmentId, script: String, environment: Map<String, String>): ExecutionResult {
    val request = CommandExecutionRequestDto.Script(script, environment)
    val response = executeRequest(environmentId, request)
    return response.toExecutionResult()
  }

  private suspend fun executeRequest(
    environmentId: EnvironmentId,
    request: CommandExecutionRequestDto
  ): CommandExecutionResultDto =
    getExecutorService(environmentId).execute(request)

  private fun CommandExecutionResultDto.toExecutionResult() =
    ExecutionResult(
      stdout.decodeBase64(),
      stderr.decodeBase64(),
      exitCode
    )

  /**
   * Output arrives Base64-encoded. Base64.decode uses the standard alphabet and throws
   * IllegalArgumentException on malformed input, which fails the whole call.
   */
  private fun String.decodeBase64() =
    Base64.decode(this)

  companion object {
    fun create(providerId: String, devEnvironmentManager: DevEnvironmentManager): RemoteEnvironmentExecutor =
      RemoteEnvironmentExecutorImpl(providerId, devEnvironmentManager)
  }
}
