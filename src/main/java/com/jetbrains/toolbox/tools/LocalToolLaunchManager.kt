/*
 * Launches tools on the local machine while publishing which channels are mid-launch. The
 * channel-based launchTool adds the channel to currentlyOpening, starts the process through the
 * process manager, holds for three seconds and, if asked, until termination, then removes the
 * channel in a finally block. The path-based overload hands straight to the launcher.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import okio.Path

/**
 * Launches the tool locally
 */
class LocalToolLaunchManager(
    private val toolLauncher: ToolLauncher,
    private val toolProcessManager: ToolProcessManager,
) : ToolLaunchManager {
    /**
     * Being a set, two concurrent launches of one channel share a single entry, so whichever
     * finishes first clears it.
     */
    override val currentlyOpening: MutableStateFlow<Set<ChannelId>> = MutableStateFlow(emptySet())

    override suspend fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        projectPath: String?,
        launchArguments: List<String>?,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?
    ) {
        try {
            // update retries atomically, so concurrent launches keep each other's ids.
            currentlyOpening.update {
                it + channelId
            }
            val process = toolProcessManager.launchTool(
                channelId = channelId,
                toolId = toolId,
                projectPath = projectPath,
                launchArguments = launchArguments,
                runAs = runAs,
                runInSplitMode = runInSplitMode
            )
            // wait 3 seconds after the launch
            delay(3.seconds)
            // optionally keep the channel marked as opening until the process terminates
            if (wait) {
                // takeWhile stops at the first Terminated state, so collect returns then, or
                // earlier if the flow completes.
                process.state
                    .takeWhile {
                        it !is ToolProcessState.Terminated
                    }.collect()
            }
        } finally {
            // Runs on exceptions and cancellation too.
            currentlyOpening.update {
                it - channelId
            }
        }
    }

    override suspend fun launchTool(path: Path, arguments: List<String>, runAsMode: RunAsMode) {
        toolLauncher.launchChildTool(path = path, arguments = arguments, runAs = runAsMode)
    }
}
