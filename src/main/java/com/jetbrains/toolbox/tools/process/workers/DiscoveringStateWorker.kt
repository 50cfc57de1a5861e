/*
 * Two process-state workers turn a discovery state into an Attach or a Failure event. The first
 * knows only a pid from the IDE's connection: it attaches to that pid and finds the owning channel
 * by walking up from the executable's path until a parent equals an installed channel's
 * installation directory. The second already has the pid and channel id from the status and only
 * attaches. A process that cannot be attached to yields Failure instead of throwing.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

/**
 * Drives [ToolProcessState.Discovering]: an IDE the program did not start introduced itself. Attaches to its
 * process and finds the channel whose installation directory holds the process's executable (none for a tool
 * installed outside the program).
 */
class DiscoveringStateWorker(
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher,
    private val localToolProvider: LocalToolProvider,
) : ToolProcessStateWorker<ToolProcessState.Discovering> {
    override val state: KClass<ToolProcessState.Discovering>
        get() = ToolProcessState.Discovering::class

    override suspend fun handle(state: ToolProcessState.Discovering): ToolProcessEvent {
        val pid = state.connection.pid
        val handle = processLauncher.attach(pid)
            ?: return ToolProcessEvent.Failure(IllegalStateException("Process $pid of ${state.connection.productCode} not found"))
        // The operating system may not report the command; then the executable is null, and so is
        // the channel id.
        val executable = handle.info().command().orElse(null)?.toPath()
        // Example: for /opt/ide/bin/idea the walk checks /opt/ide/bin/idea, /opt/ide/bin,
        // /opt/ide, /opt and / in turn, so a channel installed at /opt/ide matches; the first
        // match in map order wins.
        val channelId = executable?.let { path ->
            toolManager.model.value.entries.firstOrNull { (_, channelState) ->
                channelState is ChannelState.HoldsInstalledTool &&
                    generateSequence(path) { it.parent }.any { it == channelState.channel.installationDirectory }
            }?.key
        }
        Logger.debug("Discovered ${state.connection.productCode} (pid $pid) in channel $channelId")
        return ToolProcessEvent.Attach(handle, Pid(pid), channelId)
    }
}

/** Drives [ToolProcessState.DiscoveringViaStatus]: attaches to the process the IDE's status names. */
class DiscoveringViaStatusStateWorker(
    private val processLauncher: ProcessLauncher,
) : ToolProcessStateWorker<ToolProcessState.DiscoveringViaStatus> {
    override val state: KClass<ToolProcessState.DiscoveringViaStatus>
        get() = ToolProcessState.DiscoveringViaStatus::class

    override suspend fun handle(state: ToolProcessState.DiscoveringViaStatus): ToolProcessEvent {
        val handle = processLauncher.attach(state.pid.value)
            ?: return ToolProcessEvent.Failure(IllegalStateException("Process ${state.pid} of ${state.channelId} not found"))
        return ToolProcessEvent.Attach(handle, state.pid, state.channelId)
    }
}
