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

  /** Join the session [sessionId] through the organisation's server. */
  @Serializable
  @SerialName("tbe-cwm")
  data class JoinCwmInTbe(val sessionId: String) : InstallCommand

  /** Join a session through its public join link [url]. */
  @Serializable
  @SerialName("cwm")
  data class JoinPublicCwm(val url: String) : InstallCommand
}
