package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * The channel's own command wins over the one the tool came with; a relative one (as the feed and the product info give
 * it) is taken inside the installation directory.
 */
fun ToolInstance.getLaunchCommand(): Path? = (channel.launchCommand ?: tool.launchCommandDefault)?.let { channel.installationDirectory / it }

@get:JvmName("launchCommandOf")
val ToolInstance.launchCommand: Path? get() = getLaunchCommand()

@get:JvmName("launchCommandOfState")
val ChannelState.HoldsInstalledTool.launchCommand: Path? get() = ToolInstance(channel, tool).getLaunchCommand()

/**
 * The arguments added to the channel; the tool's own come with its [com.jetbrains.toolbox.tools.launcher.ToolParameters].
 */
fun ChannelState.HoldsInstalledTool.getLaunchArguments(): List<String> = channel.launchArguments

@get:JvmName("launchArgumentsOfState")
val ChannelState.HoldsInstalledTool.launchArguments: List<String> get() = getLaunchArguments()
