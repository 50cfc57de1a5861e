/*
 * Drives the processes-termination state machine for the continue-update dialog, so each state it
 * is handed may send the next event through process(). Initializing reads the installed tool to
 * set the name and title, and ApplyAction runs the update. An Idle state that is ready to proceed
 * advances on its own, and every other state waits for events from outside.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolDescription

internal suspend fun ContinueUpdateDialogViewModelImpl.handleProcessesState(
  state: ProcessesTerminationStateMachine.State,
) {
  when (state) {
    ProcessesTerminationStateMachine.State.Initializing -> {
      toolStateManager.getInstalledTool(channelId).value.let {
        if (it != null) {
          val description = it
          _toolName = description.toolName
          val toolDescriptionState = description.state
          when (toolDescriptionState) {
            is ToolDescription.State.UpdatePending -> {
              // True only if the pending update is blocked by UninstallResult.Running and at least
              // one of its processes comes from the tool directory; any other reason gives false.
              val toolProcessesRunning = toolDescriptionState.reason.let {
                if (it is UninstallResult.Running) it.processes.any { it.fromToolDirectory } else null
              } ?: false
              _title = notr("${description.toolName} ${description.versionName} → ${toolDescriptionState.updateVersionName}")
              process(ProcessesTerminationStateMachine.Event.Initialized(toolProcessesRunning))
            }
            else -> {
              // No pending update for this tool
              process(ProcessesTerminationStateMachine.Event.Initialized())
            }
          }
        } else {
          // Tool is no longer installed
          process(ProcessesTerminationStateMachine.Event.Failed)
        }
      }
    }
    ProcessesTerminationStateMachine.State.ApplyAction -> {
      // Success is sent only after the update call returns, so the machine moves on once the
      // update step has run.
      toolStateManager.update(channelId)
      process(ProcessesTerminationStateMachine.Event.Success)
    }
    is ProcessesTerminationStateMachine.State.Idle -> {
      if (state.state is ProcessesTerminationStateMachine.State.ProcessesState.ReadyToProceed) {
        // Nothing left to wait for, so we press the 'Continue' button.
        process(ProcessesTerminationStateMachine.Event.ButtonPressed)
      }
    }

    else -> Unit
  }
}
