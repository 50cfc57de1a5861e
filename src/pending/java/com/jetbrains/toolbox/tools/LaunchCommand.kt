package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * The channel's own command wins over the one the tool came with.
 */
fun ToolInstance.getLaunchCommand(): Path? = channel.launchCommand ?: tool.launchCommandDefault

/**
 * The tool's arguments, then those added to the channel.
 */
fun ToolInstance.getLaunchArguments(): List<String> = tool.launchArgumentsDefault + channel.launchArguments

@get:JvmName("launchCommandOf")
val ToolInstance.launchCommand: Path? get() = getLaunchCommand()

@get:JvmName("launchCommandOfState")
val ChannelState.HoldsInstalledTool.launchCommand: Path? get() = ToolInstance(channel, tool).getLaunchCommand()

fun ChannelState.HoldsInstalledTool.getLaunchArguments(): List<String> = ToolInstance(channel, tool).getLaunchArguments()
