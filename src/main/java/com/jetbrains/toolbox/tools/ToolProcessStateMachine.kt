/*
 * Builds the state machine that follows one tool process from launch or discovery until it
 * terminates, turning each incoming event into the next immutable state. The process can be
 * entered three ways: by launching it, by discovering it over a connection, or by discovering it
 * through a status report. Each of these reaches ProcExists on Attach. From there, status reports
 * move it between ToolActive and ToolError, while timeouts and rediscovery send it back to
 * ProcExists. A shutdown request wraps the current state in Exiting, so that a cancelled shutdown
 * can restore the wrapped state, and Exit ends in Terminated.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus

fun toolProcessStateMachine(): StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable> {
    // The machine starts in NoProcess, so only the handlers declared under NoProcess apply until
    // one of its three events has moved it on.
    val builder = StateMachine.Builder<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable>(
        ToolProcessState.NoProcess,
        ToolProcessEvent.Multiqueueable::class
    )

    with(builder) {
        // Launch copies every launch parameter into Launching. The two discovery events only carry
        // what they were given: a connection, or a channel id and pid.
        state<ToolProcessState.NoProcess> {
            on<ToolProcessEvent.Launch> { event ->
                ToolProcessState.Launching(
                    event.channelId,
                    event.projectPath,
                    event.runAs,
                    event.launchArguments,
                    event.handleOut,
                    event.handleErr,
                    event.toolParametersOverride
                )
            }
            on<ToolProcessEvent.Discover> { event -> ToolProcessState.Discovering(event.connection) }

            on<ToolProcessEvent.DiscoverViaStatus> { event -> ToolProcessState.DiscoveringViaStatus(event.channelId, event.pid) }
        }

        state<ToolProcessState.Launching> {
            // The pid comes from the Attach event, but the channel id stays the one chosen at
            // launch. Connection and remote-dev status start as null.
            on<ToolProcessEvent.Attach> { event -> ToolProcessState.ProcExists(event.pid, channelId, null, null) }
            on<ToolProcessEvent.Failure> { ToolProcessState.Terminated(channelId, false) }
        }

        state<ToolProcessState.Discovering> {
            // Unlike Launching, the channel id here is taken from the Attach event, and the
            // connection found during discovery is carried into ProcExists.
            on<ToolProcessEvent.Attach> { event -> ToolProcessState.ProcExists(event.pid, event.channelId, connection, null) }
            on<ToolProcessEvent.Failure> { ToolProcessState.Terminated(null, false) }
        }

        state<ToolProcessState.DiscoveringViaStatus> {
            // Attach supplies both pid and channel id here, replacing the channel id stored while
            // discovering.
            on<ToolProcessEvent.Attach> { event -> ToolProcessState.ProcExists(event.pid, event.channelId, null, null) }
            on<ToolProcessEvent.Failure> { ToolProcessState.Terminated(channelId, false) }
        }

        state<ToolProcessState.ProcExists> {
            // ProcExists is the holding state reached after attaching, and again after a timeout
            // or rediscovery. A StatusTimeout leaves it unchanged because no status has been seen
            // yet to lose.
            on<ToolProcessEvent.Discover> { event -> copy(connection = event.connection) }
            on<ToolProcessEvent.StatusTimeout> { this }
            on<ToolProcessEvent.Status> { event ->
                when (event.state) {
                    is ToolProcessEvent.Status.ProcState.Ok ->
                        ToolProcessState.ToolActive(
                            pid,
                            channelId,
                            connection,
                            event.projects,
                            event.remoteDevStatus
                        )
                    is ToolProcessEvent.Status.ProcState.Error ->
                        ToolProcessState.ToolError(
                            pid,
                            channelId,
                            connection,
                            event.projects,
                            event.remoteDevStatus
                        )
                }
            }

            on<ToolProcessEvent.InjectChannelId> { event ->
                copy(channelId = event.channelId)
            }

            on<ToolProcessEvent.Request.Shutdown> { event ->
                ToolProcessState.Exiting(event.forced, this)
            }

            on<ToolProcessEvent.Exit> {
                // The second Terminated argument is true only when a remote-dev status had been
                // recorded. The same rule is used by the Exit handlers of ToolActive, ToolError
                // and Exiting.
                ToolProcessState.Terminated(channelId, remoteDevStatus != null)
            }

            on<ToolProcessEvent.LegacyStatus> { event ->
                val updatedRemoteDevStatus = remoteDevStatus ?: event.toRemoteDevStatus()
                // A legacy status carries no project list, so the project set becomes empty. A
                // remote-dev status already held wins over one derived from the event. For
                // example, if remoteDevStatus is null and the event has a join link but
                // isUiResponsive is false, the result is ToolError with no projects and a new
                // IntelliJ status built from the event's pid.
                if (event.isUiResponsive) {
                    ToolProcessState.ToolActive(
                        pid,
                        channelId,
                        connection,
                        emptySet(),
                        updatedRemoteDevStatus
                    )
                } else {
                    ToolProcessState.ToolError(
                        pid,
                        channelId,
                        connection,
                        emptySet(),
                        updatedRemoteDevStatus
                    )
                }
            }
        }

        state<ToolProcessState.ToolActive> {
            // Rediscovery and StatusTimeout both drop back to ProcExists. This discards the
            // project set but keeps the remote-dev status, so the next status report rebuilds
            // ToolActive or ToolError.
            on<ToolProcessEvent.Discover> { event ->
                ToolProcessState.ProcExists(
                    pid,
                    channelId,
                    event.connection,
                    remoteDevStatus
                )
            }
            on<ToolProcessEvent.StatusTimeout> {
                ToolProcessState.ProcExists(
                    pid,
                    channelId,
                    connection,
                    remoteDevStatus
                )
            }
            on<ToolProcessEvent.Status> { event ->
                when (event.state) {
                    is ToolProcessEvent.Status.ProcState.Ok -> copy(
                        projects = event.projects,
                        remoteDevStatus = event.remoteDevStatus
                    )

                    is ToolProcessEvent.Status.ProcState.Error -> ToolProcessState.ToolError(
                        pid,
                        channelId,
                        connection,
                        event.projects,
                        event.remoteDevStatus
                    )
                }
            }

            on<ToolProcessEvent.InjectChannelId> { event ->
                copy(channelId = event.channelId)
            }

            on<ToolProcessEvent.Request.Shutdown> { event ->
                ToolProcessState.Exiting(event.forced, this)
            }

            on<ToolProcessEvent.Exit> {
                ToolProcessState.Terminated(channelId, remoteDevStatus != null)
            }

            on<ToolProcessEvent.LegacyStatus> { event ->
                val updatedRemoteDevStatus = remoteDevStatus ?: event.toRemoteDevStatus()
                // While the UI responds, ToolActive keeps its projects and only fills in a missing
                // remote-dev status. When it stops responding, the known projects are carried into
                // ToolError rather than being emptied.
                if (event.isUiResponsive) {
                    copy(remoteDevStatus = updatedRemoteDevStatus)
                } else {
                    ToolProcessState.ToolError(
                        pid,
                        channelId,
                        connection,
                        projects,
                        updatedRemoteDevStatus
                    )
                }
            }
        }

        state<ToolProcessState.ToolError> {
            // ToolError mirrors ToolActive. Rediscovery and timeout return to ProcExists, and the
            // two status outcomes swap roles.
            on<ToolProcessEvent.Discover> { event ->
                ToolProcessState.ProcExists(pid, channelId, event.connection, remoteDevStatus)
            }

            on<ToolProcessEvent.StatusTimeout> {
                ToolProcessState.ProcExists(pid, channelId, connection, remoteDevStatus)
            }

            on<ToolProcessEvent.Status> { event ->
                when (event.state) {
                    is ToolProcessEvent.Status.ProcState.Ok -> ToolProcessState.ToolActive(
                        pid,
                        channelId,
                        connection,
                        event.projects,
                        event.remoteDevStatus
                    )

                    is ToolProcessEvent.Status.ProcState.Error -> copy(
                        projects = event.projects,
                        remoteDevStatus = event.remoteDevStatus
                    )
                }
            }

            on<ToolProcessEvent.InjectChannelId> { event ->
                copy(channelId = event.channelId)
            }

            on<ToolProcessEvent.Request.Shutdown> { event ->
                ToolProcessState.Exiting(event.forced, this)
            }

            on<ToolProcessEvent.Exit> {
                ToolProcessState.Terminated(channelId, remoteDevStatus != null)
            }

            on<ToolProcessEvent.LegacyStatus> { event ->
                val updatedRemoteDevStatus = remoteDevStatus ?: event.toRemoteDevStatus()
                if (event.isUiResponsive) {
                    // A responsive legacy status recovers to ToolActive with the project set it
                    // already had, unlike ProcExists, which empties it.
                    ToolProcessState.ToolActive(
                        pid,
                        channelId,
                        connection,
                        projects,
                        updatedRemoteDevStatus
                    )
                } else {
                    copy(remoteDevStatus = updatedRemoteDevStatus)
                }
            }
        }

        // Exiting holds the state that was current when shutdown was requested in previousState.
        // The fields read here, such as channelId and remoteDevStatus, are taken from the Exiting
        // state itself.
        state<ToolProcessState.Exiting> {
            on<ToolProcessEvent.Exit> {
                ToolProcessState.Terminated(channelId, remoteDevStatus != null)
            }
            on<ToolProcessEvent.Request.Shutdown> { event ->
                copy(forced = event.forced)
            }
            on<ToolProcessEvent.ShutdownRequested> {
                // ShutdownRequested restores the saved state, leaving Exiting without terminating.
                previousState
            }
            on<ToolProcessEvent.Status> { event ->
                val prev = when (event.state) {
                    is ToolProcessEvent.Status.ProcState.Ok -> ToolProcessState.ToolActive(
                        pid,
                        channelId,
                        connection,
                        event.projects,
                        event.remoteDevStatus
                    )

                    is ToolProcessEvent.Status.ProcState.Error -> ToolProcessState.ToolError(
                        pid,
                        channelId,
                        connection,
                        event.projects,
                        event.remoteDevStatus
                    )
                }
                // A status received while exiting does not leave Exiting. It only rebuilds the
                // saved state. For example, an Ok status with two projects stores a ToolActive
                // with those two projects, which a later ShutdownRequested would restore.
                copy(previousState = prev)
            }
            on<ToolProcessEvent.Failure> {
                // A failure during shutdown gives up on exiting and reports ToolError with an
                // empty project set, keeping the current remote-dev status.
                ToolProcessState.ToolError(pid, channelId, connection, emptySet(), remoteDevStatus)
            }
        }
    }

    // Every handler must be registered on the builder before build is called, since it is built
    // only once, here at the end.
    return builder.build()
}

// A legacy status only yields remote-dev info when it carries a join link.
private fun ToolProcessEvent.LegacyStatus.toRemoteDevStatus(): ToolRemoteDevStatus.IntelliJ? =
    joinLink?.let { joinLink ->
        ToolRemoteDevStatus.IntelliJ(
            pid,
            joinLink,
            false,
            0L,
            false,
            toolId,
            buildNumber,
        )
    }
