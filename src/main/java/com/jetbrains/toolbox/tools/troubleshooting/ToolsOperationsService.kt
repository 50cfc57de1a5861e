/*
 * Stops, starts and restarts installed tools by process id or channel. A coroutine started at
 * construction records the process parameters of each launch the launcher reports, keyed by tool.
 * Starting a channel first resolves its tool, which must be Idle, then relaunches it in the given
 * scope with the recorded parameters. Restart awaits the shutdown and then starts the channel.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ToolsOperationsService(
    private val toolProcessManager: ToolProcessManager,
    private val toolLauncher: ToolLauncher,
    private val toolManager: ToolManager,
    private val coroutineScope: CoroutineScope
) {

    // Last launch parameters seen per tool, reused when the tool is started again
    private val launchParamsMap = mutableMapOf<InstalledTool, ProcessParameters>()

    init {
        coroutineScope.launch {
            toolLauncher.toolLaunch.collect { toolLaunch ->
                launchParamsMap[toolLaunch.tool] = toolLaunch.processParameters
            }
        }
    }

    suspend fun shutdownTool(pid: Pid) {
        // An unknown pid is ignored without error.
        toolProcessManager.findByPid(pid)?.shutdown(true)
    }

    fun startTool(channelId: ChannelId) {
        val tool = getTool(channelId).getOrElse { error ->
            Logger.error(error) {
                "Cannot launch tool for channelId=$channelId"
            }
            // The failure is only logged, so the caller gets no signal that nothing was launched.
            return
        }

        val launchParams = launchParamsMap[tool]

        // The launch runs asynchronously, so startTool and restartTool return before the tool is
        // running.
        coroutineScope.launch {
            toolLauncher.launchTool(
                channelId = channelId,
                wait = launchParams?.wait ?: false,
                runAs = launchParams?.asAdmin,
                launchArguments = launchParams?.arguments
            )
        }
    }

    suspend fun restartTool(pid: Pid, channelId: ChannelId) {
        shutdownTool(pid)
        startTool(channelId)
    }

    private fun getTool(channelId: ChannelId): Result<InstalledTool> =
        when (val state = toolManager.channelState[channelId]?.value) {
            is ChannelState.Idle -> Result.success(state.tool)
            // A channel with no state gives "not found"; any state other than Idle gives a
            // failure.
            null -> Result.failure(IllegalStateException("Tool not found for channelId=$channelId"))
            else -> Result.failure(IllegalStateException("Tool is not in the Idle state"))
        }
}
