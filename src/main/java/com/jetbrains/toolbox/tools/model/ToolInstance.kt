package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * An installed tool together with the channel it lives in.
 */
@Serializable
data class ToolInstance(val channel: Channel, val tool: InstalledTool)

fun ChannelState.HoldsInstalledTool.toToolInstance(): ToolInstance = ToolInstance(channel, tool)

/**
 * Null for states whose tool is not installed yet.
 */
fun State.toToolInstanceOrNull(): ToolInstance? =
  (this as? ChannelState)?.let { state -> (state.tool as? InstalledTool)?.let { ToolInstance(state.channel, it) } }
