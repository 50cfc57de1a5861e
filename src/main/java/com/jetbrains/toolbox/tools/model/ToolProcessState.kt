/*
 * Represents the states a tool process can be in, from no process through launching, discovery and
 * running to exiting and termination. Small capability interfaces let callers read a pid, channel
 * id, connection, projects or remote-dev status from any state that has one, without matching each
 * class. The extension at the end reads the channel id this way.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.launcher.ToolParameters

sealed interface ToolProcessState {
    data object NoProcess : ToolProcessState

    data class Launching(
        val channelId: ChannelId,
        val projectPath: String?,
        val runAs: RunAsMode?,
        val launchArguments: List<String>?,
        val handleOut: ProcessOutputHandler?,
        val handleErr: ProcessOutputHandler?,
        val toolParametersOverride: ToolParameters?
    ) : ToolProcessState

    /**
     * The connection here is never null, though MaybeHasConnection allows null.
     */
    data class Discovering(
        override val connection: IdeConnection
    ) : ToolProcessState, MaybeHasConnection

    /**
     * It carries a pid but implements neither HasPid nor MaybeHasChannelId, so getChannelIdOrNull
     * returns null for it.
     */
    data class DiscoveringViaStatus(
        val channelId: ChannelId,
        val pid: Pid
    ) : ToolProcessState

    sealed interface MaybeHasChannelId {
        val channelId: ChannelId?
    }

    sealed interface HasPid {
        val pid: Pid
    }

    sealed interface HasProjects {
        val projects: Set<ProjectId>
    }

    sealed interface MaybeHasConnection {
        val connection: IdeConnection?
    }

    sealed interface MaybeHasRemoteDevStatus {
        val remoteDevStatus: ToolRemoteDevStatus?
    }

    /**
     * Every running state exposes a pid and may expose a channel id, a connection and a remote-dev
     * status.
     */
    sealed interface RunningProcess : ToolProcessState, HasPid, MaybeHasChannelId, MaybeHasConnection, MaybeHasRemoteDevStatus

    data class ProcExists(
        override val pid: Pid,
        override val channelId: ChannelId?,
        override val connection: IdeConnection?,
        override val remoteDevStatus: ToolRemoteDevStatus?,
    ) : RunningProcess

    /**
     * Delegation passes every RunningProcess property through to previousState. HasProjects is not
     * delegated, so projects from a ToolActive previous state are reachable only through
     * previousState.
     */
    data class Exiting(
        val forced: Boolean,
        val previousState: RunningProcess,
    ) : RunningProcess by previousState

    /**
     * No pid is kept once the process has ended, only the channel id and the remote flag.
     */
    data class Terminated(
        override val channelId: ChannelId?,
        val wasRemoteIde: Boolean
    ) : ToolProcessState, MaybeHasChannelId

    data class ToolActive(
        override val pid: Pid,
        override val channelId: ChannelId?,
        override val connection: IdeConnection?,
        override val projects: Set<ProjectId>,
        override val remoteDevStatus: ToolRemoteDevStatus?
    ) : RunningProcess, HasProjects

    /**
     * The fields match ToolActive exactly, so only the type tells an error apart from an active
     * tool.
     */
    data class ToolError(
        override val pid: Pid,
        override val channelId: ChannelId?,
        override val connection: IdeConnection?,
        override val projects: Set<ProjectId>,
        override val remoteDevStatus: ToolRemoteDevStatus?
    ) : RunningProcess, HasProjects
}

/** The channel of the process, when the state knows one. */
fun ToolProcessState.getChannelIdOrNull(): ChannelId? = (this as? ToolProcessState.MaybeHasChannelId)?.channelId
