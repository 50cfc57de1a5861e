/*
 * Adapts a stream of process-termination states into uninstall dialog states by wrapping a
 * downstream FlowCollector. Each emitted value is cast to a State, mapped by a single when
 * expression and forwarded. No state is kept between calls, so each output depends only on the
 * current input. Loading and finished phases become Loading and Uninstalled. Terminating and idle
 * phases become Ready, with the message and primary button picked from the nested processes state
 * and the forceStop flag.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.Loading
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.Message
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.PrimaryButtonState
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.PrimaryButtonState.Type.ForceQuitTool
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.PrimaryButtonState.Type.ForceStopProcesses
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.Ready
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.Uninstalled
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ApplyAction
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.Finished
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.Idle
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.Initializing
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.LoadingState
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.TerminatingProcesses
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.TerminatingTool
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.OtherProcessesAreRunning
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.ReadyToProceed
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.ToolIsRunning
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.ToolProcessesAreRunning
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState.UnknownReason
import kotlinx.coroutines.flow.FlowCollector

// Turns each process-termination state into the matching uninstall dialog state and passes it downstream.
internal class StateToUninstallDialogStateCollector<T>(private val downstream: FlowCollector<Any>) : FlowCollector<Any> {
    
    /**
     * Emits exactly one dialog state downstream for every value received, and suspends for as long
     * as the downstream emit does.
     */
    override suspend fun emit(value: Any) {
        downstream.emit(run {
            // Any value that is not a ProcessesTerminationStateMachine.State throws
            // ClassCastException here, before anything reaches downstream.
            val state = value as ProcessesTerminationStateMachine.State
            // This when is the result of the run block, so it must cover every State case; a new
            // State subtype will not compile until it gets a branch here.
            when (state) {
                Initializing,
                is LoadingState,
                -> Loading
                // Once the machine is applying the action or has finished, the dialog shows the
                // tool as already uninstalled.
                ApplyAction,
                Finished,
                -> Uninstalled
                is TerminatingProcesses -> when (state.state) {
                    is OtherProcessesAreRunning -> {
                        // While terminating, forceStop disables the button: forceStop = true gives
                        // enabled = false, and false keeps it clickable.
                        Ready(
                            message = Message.TerminatingProcesses,
                            terminateProcesses = true,
                            primaryButtonState = PrimaryButtonState(
                                type = ForceStopProcesses,
                                enabled = !state.forceStop,
                            ),
                        )
                    }
                    else -> {
                        // Every nested state other than OtherProcessesAreRunning, including
                        // ReadyToProceed and UnknownReason, is shown the same way as
                        // TerminatingTool.
                        Ready(
                            message = Message.TerminatingTool,
                            terminateProcesses = true,
                            primaryButtonState = PrimaryButtonState(
                                type = ForceQuitTool,
                                enabled = !state.forceStop,
                            ),
                        )
                    }
                }
                is TerminatingTool -> Ready(
                    message = Message.TerminatingTool,
                    terminateProcesses = true,
                    primaryButtonState = PrimaryButtonState(
                        type = ForceQuitTool,
                        enabled = !state.forceStop,
                    ),
                )
                is Idle -> when (val idle = state.state) {
                    // The button's enabled flag is left at its default here; only the
                    // UnknownReason branch sets it to false.
                    ReadyToProceed -> Ready(
                        message = Message.ReadyToUninstall,
                        primaryButtonState = PrimaryButtonState(
                            type = PrimaryButtonState.Type.Uninstall,
                        ),
                    )
                    is ToolIsRunning,
                    is ToolProcessesAreRunning,
                    -> Ready(
                        message = if (state.forceStop) {
                            // An idle state with forceStop still set means an earlier quit attempt
                            // left the tool running, so the dialog reports that failure.
                            Message.FailedToQuitTool
                        } else {
                            // ToolIsRunning and ToolProcessesAreRunning share this branch and show
                            // the same message.
                            Message.ToolIsRunning
                        },
                        primaryButtonState = PrimaryButtonState(
                            type = when {
                                // The button escalates to a forced quit only after forceStop is
                                // set; otherwise the user is first offered a normal quit.
                                state.forceStop -> PrimaryButtonState.Type.ForceQuitTool
                                else -> PrimaryButtonState.Type.QuitTool
                            },
                        ),
                    )
                    is OtherProcessesAreRunning -> Ready(
                        message = Message.ProcessesAreRunning,
                        processes = idle.processes,
                        primaryButtonState = PrimaryButtonState(
                            type = when {
                                // This is the only branch that passes a process list to the
                                // dialog. As with quitting, the button changes to the forced
                                // variant once forceStop is set.
                                state.forceStop -> PrimaryButtonState.Type.ForceStopProcesses
                                else -> PrimaryButtonState.Type.StopProcesses
                            },
                        ),
                    )
                    is UnknownReason -> Ready(
                        message = Message.UnknownReason(idle.message),
                        primaryButtonState = PrimaryButtonState(
                            type = PrimaryButtonState.Type.Uninstall,
                            enabled = false,
                        ),
                    )
                }
            }
        })
    }
}
