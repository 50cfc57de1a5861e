package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.launcher.ToolParameters

/**
 * Events exchanged with a tool process.
 * */
sealed interface ToolProcessEvent {
    /**
     * Instructs the tool process to perform a launch using the given parameters.
     *
     * @param channelId the channel ID to be used by the launched tool.
     * @param projectPath Path to the project to be opened by the tool.
     * @param runAs mode to run the tool in
     * @param launchArguments Additional arguments to be passed to the tool's executable
     * @param handleOut handler for the stdout of the started process
     * @param handleErr handler for the stderr of the started process
     * @param toolParametersOverride tool parameters to use instead of the ones for the current selected version.
     */
    data class Launch(
        val channelId: ChannelId,
        val projectPath: String?,
        val runAs: RunAsMode?,
        val launchArguments: List<String>?,
        val handleOut: ProcessOutputHandler?,
        val handleErr: ProcessOutputHandler?,
        val toolParametersOverride: ToolParameters?,
    ) : ToolProcessEvent

    /**
     * Multiqueueable is not sealed, so its own implementations may be declared in any package.
     */
    interface Multiqueueable : Queueable

    /**
     * Instructs the tool process to discover the state of a directly connected IDE.
     */
    data class Discover(val connection: IdeConnection) : ToolProcessEvent

    /** Instructs the tool process to discover a tool identified by its channel ID and pid. */
    data class DiscoverViaStatus(val channelId: ChannelId, val pid: Pid) : ToolProcessEvent

    /**
     * Instructs the tool process to attach itself to the given [processHandle].
     */
    data class Attach(val processHandle: ProcessHandle, val pid: Pid, val channelId: ChannelId?) : ToolProcessEvent

    /** Instructs the tool process to inject a channel ID into a running process. */
    data class InjectChannelId(val channelId: ChannelId) : ToolProcessEvent

    /** Requests that the tool instance be shut down. */
    data object ShutdownRequested : ToolProcessEvent

    /**
     * Shutdown is the only Request here, so a when over Request needs just one branch.
     */
    sealed interface Request : Queueable {
        /**
         * Requests termination of a tool instance.
         *
         * @param forced whether the termination is forced
         * */
        data class Shutdown(val forced: Boolean) : Request
    }

    /**
     * Reports the status of a tool instance.
     * [state] reports the tool's state.
     */
    data class Status(
        val state: ProcState,
        val projects: Set<ProjectId>,
        val remoteDevStatus: ToolRemoteDevStatus?,
    ) : ToolProcessEvent {
        /** State of the tool process. */
        sealed interface ProcState {
            /**
             * A when over ProcState is exhaustive with just Ok and Error.
             */
            data object Ok : ProcState
            data object Error : ProcState
        }
    }

    /**
     * pid is a plain Long here, not the Pid type used by Exit and Attach, so it cannot be compared
     * with those values directly.
     */
    data class LegacyStatus(
        val pid: Long,
        val toolId: ToolId,
        val buildNumber: BuildNumber,
        val joinLink: String?,
        val isUiResponsive: Boolean,
    ) : ToolProcessEvent

    /**
     * Signals that no status was received from a tool instance in time.
     * */
    data object StatusTimeout : ToolProcessEvent

    /**
     * Signals that a tool instance has exited.
     *
     * @param pid pid of the exited tool process
     */
    data class Exit(val pid: Pid) : ToolProcessEvent
    /**
     * Throwable does not override equals, so two Failure events are equal only when they wrap the
     * same throwable instance.
     */
    data class Failure(val cause: Throwable) : ToolProcessEvent

    /**
     * Queueable is sealed, so its direct subtypes must be declared in this module and package;
     * here those are Request and Multiqueueable.
     */
    sealed interface Queueable : ToolProcessEvent
}
