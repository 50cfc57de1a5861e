/*
 * Starts a tool process for a channel and reports the result as a process event. handle reads the
 * channel from the tool manager's model and requires it to hold an InstalledTool. It then resolves
 * run mode, arguments and tool parameters, with values set on the state winning over
 * channel-derived defaults. Finally it calls processLauncher.launch. Lookup failures and launch
 * exceptions both come back as Failure events rather than being thrown.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.getLaunchArguments
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

/**
 * Drives [ToolProcessState.Launching].
 *
 * Resolves the installed tool of the channel referenced by `state.channelId`, launches it with
 * the resolved arguments and run mode, and reports [ToolProcessEvent.Attach] with the [Pid] of
 * the new process.
 */
class LaunchingStateWorker(
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher
) : ToolProcessStateWorker<ToolProcessState.Launching> {
    override val state: KClass<ToolProcessState.Launching>
        get() = ToolProcessState.Launching::class

    override suspend fun handle(state: ToolProcessState.Launching): ToolProcessEvent {
        val channelId = state.channelId
        Logger.debug("Firing a process for $channelId")
        // The safe cast yields null both for a missing channel and for a channel that is not
        // HoldsInstalledTool.
        val channel = toolManager.model.value[channelId] as? ChannelState.HoldsInstalledTool
        if (channel == null) {
            Logger.warn("Channel $channelId not found")
            return ToolProcessEvent.Failure(IllegalStateException("Channel $channelId not found"))
        }
        val tool = channel.tool as? InstalledTool ?: run {
            Logger.warn("Channel $channelId is in invalid state")
            return ToolProcessEvent.Failure(IllegalStateException("Channel $channelId is in invalid state"))
        }

        // A null field on the state means the channel default is used. For example, runAs null
        // with runAsAdministrator true gives RunAsAdministrator.
        val runAs = state.runAs ?: if (channel.channel.runAsAdministrator) RunAsMode.RunAsAdministrator else RunAsMode.RunAsUser
        val launchArguments = state.launchArguments ?: channel.getLaunchArguments()
        val toolParameters = state.toolParametersOverride ?: ToolParameters.of(tool, channel.channel)
        // projectPath is appended after the arguments only when non-null. For example, arguments
        // [a] and projectPath p give [a, p].
        val processParameters = ProcessParameters(
            arguments = launchArguments + listOfNotNull(state.projectPath),
            asAdmin = runAs
        )
        return try {
            val handle = processLauncher.launch(toolParameters, processParameters)
            // A null handle throws IllegalStateException, which the catch below turns into a
            // Failure event.
            checkNotNull(handle){"no process was fired"}
            ToolProcessEvent.Attach(handle, Pid(handle.pid()), channelId)
        } catch (e: Exception) {
            // catch (Exception) also catches CancellationException. ensureActive rethrows it if
            // the coroutine was cancelled, so cancellation is not reported as a launch Failure.
            currentCoroutineContext().ensureActive()
            Logger.warn(e, "Failed to launch process for $channelId")
            ToolProcessEvent.Failure(e)
        }
    }
}
