/*
 * Waits until the tool process manager reports at least one process state on the given channel. It
 * then tells the caller whether the process it just started is the one running there: Success when
 * the pids match, AlreadyRunning otherwise.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.api.remoteDev.tools.ToolDetails
import com.jetbrains.toolbox.api.remoteDev.tools.ToolLaunchResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import org.tinylog.kotlin.Logger

internal suspend fun RemoteToolLaunchHelper.checkRemoteDevProcess(
    channelId: ChannelId,
    newlyStartedProcessPid: Long,
    onToolLaunchResult: suspend (ToolDetails, String, String, ToolLaunchResult) -> Unit,
    toolDetails: ToolDetails,
    tool: ToolDescription,
    projectPath: String
) {
    // Wait until at least one process state is reported for the channel
    val processes = toolProcessManager.getProcessesForChannel(channelId)
        .flatMapLatest { processes ->
            combine(processes.map { it.state }) { states -> states.toList() }
        }
        .first { it.isNotEmpty() }
    // Only the first reported state is consulted, and a state without a pid gives null, which
    // leads to the AlreadyRunning branch.
    val remoteDevProcessPid = processes.first().pidOrNull?.value
    // Example: a started pid of 4120 with a first-state pid of 4120 gives Success, while a
    // first-state pid of 3900 or none gives AlreadyRunning.
    if (remoteDevProcessPid != null && newlyStartedProcessPid == remoteDevProcessPid) {
        onToolLaunchResult(
            toolDetails,
            tool.toolNameWithVersion(),
            projectPath,
            ToolLaunchResult.Success(pid = newlyStartedProcessPid)
        )
    } else {
        onToolLaunchResult(
            toolDetails,
            tool.toolNameWithVersion(),
            projectPath,
            ToolLaunchResult.AlreadyRunning(pid = newlyStartedProcessPid)
        )
    }
    // Logged after the callback in both branches, so the AlreadyRunning case is logged too.
    Logger.info("Found process running in remote dev mode (pid: ${processes.first().pidOrNull}," +
            " channelId: $channelId)")
}
