package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.serialization.Serializable

/**
 * Serializable idle state holding the channel and the installed tool.
 */
@Serializable
data class SerializableIdleState(
  val channel: Channel,
  val tool: InstalledTool,
)
