/*
 * Describes one install step read from the feed, with strings interned on decode. Callers reach
 * its commands only through getCommands, which copies each command with the step's variables
 * merged in.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Example: a command with A=1, B=1 in a step with A=2 yields A=2, B=1, and the stored commands
 * stay unchanged.
 */
@Serializable
data class AdditionalInstallStep(
  @Serializable(with = InterningStringSerializer::class) val id: String,
  val enabled: Boolean = true,
  val progress: Progress = Progress(),
  val required: Boolean = true,
  // packages can have additional environment variables
  private val commands: List<Command> = emptyList(),
  @SerialName("intellij") val intellijOptions: IntelliJOptions? = null,
  // and/or on install steps level
  val additionalEnvironmentVariables: Map<@Serializable(with = InterningStringSerializer::class) String, @Serializable(with = InterningStringSerializer::class) String> = emptyMap()
) {
  // step-level variables override the command-level ones
  fun getCommands(): List<Command> =
    commands.map { it.copy(additionalEnvironmentVariables = it.additionalEnvironmentVariables + additionalEnvironmentVariables) }
}
