/*
 * Maps each processes-termination state to the dialog state the UI renders and forwards it
 * downstream, one dialog state per machine state. Startup and loading states show Loading, and
 * ApplyAction and Finished close the dialog. The terminating and Idle states become Ready with a
 * message, an optional process list and a primary button. The button type depends on which
 * processes are still running and on forceStop.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState.Message
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState.PrimaryButtonState
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState.PrimaryButtonState.Type.ForceQuitTool
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState.PrimaryButtonState.Type.ForceStopProcesses
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState.PrimaryButtonState.Type.StopProcesses
import kotlinx.coroutines.flow.FlowCollector

internal class StateToDialogStateCollector(
  private val downstream: FlowCollector<ContinueUpdateDialogState>,
) : FlowCollector<ProcessesTerminationStateMachine.State> {

  override suspend fun emit(value: ProcessesTerminationStateMachine.State) {
    // Used as an expression, so every state must be covered; a new machine state will not compile
    // until it gets a branch here.
    val dialogState = when (val state = value) {
      ProcessesTerminationStateMachine.State.Initializing,
      is ProcessesTerminationStateMachine.State.LoadingState ->
        ContinueUpdateDialogState.Loading
      // ApplyAction already closes the dialog while handleProcessesState runs the update.
      ProcessesTerminationStateMachine.State.ApplyAction,
      ProcessesTerminationStateMachine.State.Finished -> ContinueUpdateDialogState.Closed
      is ProcessesTerminationStateMachine.State.TerminatingProcesses -> {
        when (state.state) {
          is ProcessesTerminationStateMachine.State.ProcessesState.OtherProcessesAreRunning -> {
            // Terminating states pass true as the third argument and Idle states false; the button
            // flag here is !forceStop, so forceStop = true gives false.
            ContinueUpdateDialogState.Ready(
              Message.TerminatingProcesses,
              null,
              true,
              PrimaryButtonState(ForceStopProcesses, !state.forceStop)
            )
          }
          else -> ContinueUpdateDialogState.Ready(
            Message.TerminatingTool,
            null,
            true,
            PrimaryButtonState(ForceQuitTool, !state.forceStop)
          )
        }
      }
      is ProcessesTerminationStateMachine.State.TerminatingTool ->
        ContinueUpdateDialogState.Ready(
          Message.TerminatingTool,
          null,
          true,
          PrimaryButtonState(ForceQuitTool, false)
        )
      is ProcessesTerminationStateMachine.State.Idle -> {
        // Only OtherProcessesAreRunning lists processes; its button moves from StopProcesses to
        // ForceStopProcesses when forceStop is set.
        when (val processesState = state.state) {
          is ProcessesTerminationStateMachine.State.ProcessesState.ToolIsRunning,
          is ProcessesTerminationStateMachine.State.ProcessesState.ToolProcessesAreRunning ->
            ContinueUpdateDialogState.Ready(
              Message.FailedToQuitTool,
              null,
              false,
              PrimaryButtonState(ForceQuitTool)
            )
          is ProcessesTerminationStateMachine.State.ProcessesState.OtherProcessesAreRunning ->
            ContinueUpdateDialogState.Ready(
              Message.ProcessesAreRunning,
              processesState.processes,
              false,
              PrimaryButtonState(
                if (state.forceStop) ForceStopProcesses else StopProcesses
              )
            )
          // Shown as Loading because handleProcessesState presses Continue by itself in this
          // state, so no button is offered.
          ProcessesTerminationStateMachine.State.ProcessesState.ReadyToProceed ->
            ContinueUpdateDialogState.Loading
          is ProcessesTerminationStateMachine.State.ProcessesState.UnknownReason ->
            ContinueUpdateDialogState.Ready(
              Message.UnknownReason(processesState.message),
              null,
              false,
              PrimaryButtonState(ForceQuitTool, false)
            )
        }
      }
    }
    downstream.emit(dialogState)
  }
}
