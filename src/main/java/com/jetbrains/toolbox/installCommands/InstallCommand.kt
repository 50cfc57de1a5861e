package com.jetbrains.toolbox.installCommands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A command that an installer hands to the program on its first start (`--install-command`).
 */
@Serializable
sealed interface InstallCommand {
  /** Join the organisation whose machine configuration is at [url]. */
  @Serializable
  @SerialName("tbe")
  data class JoinTbe(val url: String) : InstallCommand

  /** Join the session [sessionId] of the organisation's server at [url]. */
  @Serializable
  @SerialName("tbe-cwm")
  data class JoinCwmInTbe(val url: String, val sessionId: String) : InstallCommand

  /** Join a session through its public join link [url]. */
  @Serializable
  @SerialName("cwm")
  data class JoinPublicCwm(val url: String) : InstallCommand
}

interface JoinTbeCommandHandler {
  suspend fun handle(command: InstallCommand.JoinTbe)
}

interface JoinCwmInTbeCommandHandler {
  suspend fun handle(command: InstallCommand.JoinCwmInTbe)
}

interface JoinPublicCwmCommandHandler {
  suspend fun handle(command: InstallCommand.JoinPublicCwm)
}
