/*
 * Waits until a process on a remote channel reports a remote dev status, then tells the manager's
 * optional lifetime listener whether the given pid belongs to that process, and logs the result.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.api.remoteDev.tools.ToolDetails
import com.jetbrains.toolbox.api.remoteDev.tools.ToolLaunchResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.getPidOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import org.tinylog.kotlin.Logger

private suspend fun CoroutineScope.launchRemoveDevToolCoroutine(
    manager: RemoteToolLaunchManager,
    remoteChannelId: ChannelId,
    pid: Long,
    toolDetails: ToolDetails
) {
    // flatMapLatest drops the old combination whenever the channel's process list changes, so
    // states of removed processes stop being watched.
    val processFlow = manager.toolProcessManager.getProcessesForChannel(remoteChannelId)
        .flatMapLatest { processes ->
            combine(processes.map { it.state }) { states ->
                states.filter { it is ToolProcessState.MaybeHasRemoteDevStatus && it.remoteDevStatus != null }
            }
        }

    // Suspends until at least one process of the channel reports a remote dev status.
    val processState = processFlow.first { it.isNotEmpty() }.first()

    val processStartedPid = processState.getPidOrNull()?.value
    // When the listener is null nothing is reported, but the log line below still runs.
    val maybeRemoteDevToolLifetimeListener = manager.toolLifetimeListener

    // An unknown or different pid counts as an already running instance: pid 100 against a found
    // 200 gives AlreadyRunning(100).
    if (processStartedPid == null || pid != processStartedPid) {
        maybeRemoteDevToolLifetimeListener?.onToolLaunchResult(toolDetails, ToolLaunchResult.AlreadyRunning(pid))
    } else {
        maybeRemoteDevToolLifetimeListener?.onToolLaunchResult(toolDetails, ToolLaunchResult.Success(pid))
    }

    Logger.info("Found process running in remote dev mode (pid: ${processState.getPidOrNull()}, channelId: $remoteChannelId)")
}
