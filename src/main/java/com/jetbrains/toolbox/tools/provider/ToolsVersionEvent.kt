package com.jetbrains.toolbox.tools.provider

/**
 * A new state of the available tools; [Reset] when it came from another feed source.
 */
sealed interface ToolsVersionEvent {
  val value: Long

  data class Version(override val value: Long) : ToolsVersionEvent

  data class Reset(override val value: Long) : ToolsVersionEvent
}
