package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.flow.SharedFlow
import okio.Path

/**
 * Starts installed tools and the programs they bring along.
 */
interface ToolLauncher {
    /**
     * Each launch, told before its process starts.
     */
    val toolLaunch: SharedFlow<ToolLaunch>

    /**
     * [launchArguments] replace the channel's own when given; [projectPath] goes last.
     */
    suspend fun launchTool(
        channelId: ChannelId,
        projectPath: String? = null,
        wait: Boolean = false,
        runAs: RunAsMode? = null,
        launchArguments: List<String>? = null,
    )

    suspend fun launchChildTool(path: Path, arguments: List<String>, runAs: RunAsMode)

    data class ToolLaunch(val tool: InstalledTool, val processParameters: ProcessParameters)
}
