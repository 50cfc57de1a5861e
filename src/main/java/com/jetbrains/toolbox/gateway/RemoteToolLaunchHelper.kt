package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.Deferred

/**
 * Assist gateway service in schedule tool launch upon given project
 */
interface RemoteToolLaunchHelper {

    /**
     * Schedules the launch of a tool for the given project.
     *
     * @param channelId identifies the tool to launch.
     * @param projectPath the project path to open.
     * @param buildNumber the build number to use, or null.
     * @param forceRestart whether to force a restart of the tool.
     * @param runAsMode the run-as mode, or null.
     * @param arguments additional command-line arguments for the tool, or null.
     */
    fun launchTool(
        channelId: ChannelId,
        projectPath: String,
        buildNumber: String? = null,
        forceRestart: Boolean = false,
        runAsMode: RunAsMode? = null,
        arguments: List<String>? = null,
    ): Deferred<Unit>

    /**
     * Takes only the channel, so it targets the tool and not one project. Unlike launchTool, it
     * returns nothing to await.
     */
    fun shutdownTool(channelId: ChannelId)
}
