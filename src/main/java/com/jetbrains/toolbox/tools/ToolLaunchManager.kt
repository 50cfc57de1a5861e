/*
 * Screens start tools in one of two ways: by channel and tool id, with an optional project,
 * arguments, wait and run modes, or by an executable path with explicit arguments and a run mode.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.MutableStateFlow
import okio.Path

/**
 * Opens tools for the screens; [currentlyOpening] holds the channels being started.
 */
interface ToolLaunchManager {
    /**
     * Mutable so callers can add and remove channels; being a set, a channel appears once however
     * often it is opened.
     */
    val currentlyOpening: MutableStateFlow<Set<ChannelId>>

    suspend fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        projectPath: String? = null,
        launchArguments: List<String>? = null,
        wait: Boolean = false,
        runAs: RunAsMode? = null,
        runInSplitMode: Boolean? = null,
    )

    suspend fun launchTool(path: Path, arguments: List<String>, runAsMode: RunAsMode)
}
