/*
 * Drives a step-by-step shutdown of whatever is running for one channel, so that a pending action
 * can go ahead. Callers send events through process, and StateMachine maps each (state, event)
 * pair to the next state. A coroutine launched in init watches the state flow. On loading or
 * terminating states it does the real work: it checks processes, shuts down the tool or destroys
 * PIDs, then feeds the result back as UpdateState. forceStop travels through the states. It is
 * raised when a graceful attempt leaves the same tool or processes alive, so the next attempt is
 * stricter.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.isRunning
import com.jetbrains.toolbox.viewmodel.tools.impl.ProcessesTerminationStateMachine.State.ProcessesState
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

/**
 * coroutineScope is used only to launch the collector in init, so state-driven work stops when
 * that scope is cancelled.
 */
class ProcessesTerminationStateMachine internal constructor(
  private val channelId: ChannelId,
  private val toolStateManager: ToolStateManager,
  internal val toolProcessManager: ToolProcessManager,
  coroutineScope: CoroutineScope,
) {
  
  sealed interface State {
    data object Initializing : State
    data class LoadingState(val forceStop: Boolean) : State // intermediate state for loading information about processes
    data object Finished : State
    data class Idle(val state: ProcessesState, val forceStop: Boolean) : State
    data object ApplyAction : State
    data class TerminatingTool(val state: ProcessesState.ToolIsRunning, val forceStop: Boolean) : State
    data class TerminatingProcesses(val state: ProcessesState.ProcessesAreRunning, val forceStop: Boolean) : State
    
    /**
     * Snapshot produced by checkRunningProcesses. It decides which action a button press triggers.
     */
    sealed interface ProcessesState {
      data object ReadyToProceed : ProcessesState
      data class ToolIsRunning(val toolProcess: ToolProcess) : ProcessesState
      sealed interface ProcessesAreRunning : ProcessesState {
        val processes: List<UninstallResult.Running.Process>
      }
      data class ToolProcessesAreRunning(override val processes: List<UninstallResult.Running.Process>) : ProcessesAreRunning
      data class OtherProcessesAreRunning(override val processes: List<UninstallResult.Running.Process>) : ProcessesAreRunning
      data class UnknownReason(val message: String) : ProcessesState
    }
  }
  
  sealed interface Event {
    data object ButtonPressed : Event
    data class Initialized(val forceStop: Boolean = false) : Event
    data object Success : Event
    data object Failed : Event
    data class UpdateState(val state: State.ProcessesState) : Event
  }
  
  private val stateMachine =
    StateMachine.Builder<State, Event, Event, Event>(State.Initializing, Event::class).apply {
      state<State.Initializing> {
        on<Event.Initialized> { event -> State.LoadingState(event.forceStop) }
        on<Event.Failed> { State.Finished }
      }
      state<State.LoadingState> {
        // forceStop chosen at Initialized is kept through loading and carried into Idle.
        on<Event.UpdateState> { event -> val state = this
          State.Idle(event.state, state.forceStop)
        }
      }
      state<State.Idle> {
        // UnknownReason returns the same state, so the press has no effect and the machine stays
        // in Idle.
        on<Event.ButtonPressed> { val state = this
          // If a user pressed button, we should execute the action.
          when (val toolState = state.state) {
            ProcessesState.ReadyToProceed -> {
              State.ApplyAction
            }
            
            is ProcessesState.ToolIsRunning -> {
              State.TerminatingTool(toolState, state.forceStop)
            }
            
            is ProcessesState.ProcessesAreRunning -> {
              State.TerminatingProcesses(toolState, state.forceStop)
            }
            
            is ProcessesState.UnknownReason -> {
              // Do nothing, no available actions
              state
            }
          }
        }
        on<Event.UpdateState> { event -> copy(state = event.state) }
      }
      state<State.ApplyAction> {
        on<Event.Success> { State.Finished }
      }
      state<State.TerminatingTool> {
        // When forceStop was false, the copy is a new value and the flow emits it. collectLatest
        // then cancels the running graceful shutdown and restarts it forced. When it is already
        // true, the state is equal and nothing restarts.
        on<Event.ButtonPressed> { val state = this
          state.copy(forceStop = true)
        }
        on<Event.UpdateState> { event -> val state = this
          // This runs after the shutdown attempt and a recheck. If the tool is still running, the
          // machine returns to Idle with forceStop set, so the next press forces the shutdown.
          when (val toolState = event.state) {
            ProcessesState.ReadyToProceed -> State.ApplyAction
            is ProcessesState.ToolIsRunning -> State.Idle(toolState, forceStop = true)// if tool is still running, we should force stop it
            is ProcessesState.ToolProcessesAreRunning -> State.TerminatingProcesses(toolState, state.forceStop)
            is ProcessesState.OtherProcessesAreRunning, is ProcessesState.UnknownReason -> State.Idle(event.state, forceStop = false)
          }
        }
      }
      state<State.TerminatingProcesses> {
        on<Event.UpdateState> { event -> val state = this
          // These are the PIDs targeted in the last attempt. They are compared with the fresh
          // snapshot to see whether any survived.
          val processesBeingTerminated = state.state.processes.toSet()
          val aliveProcesses = (event.state as? ProcessesState.ProcessesAreRunning)?.processes
          
          // If we still have the same processes running in the update, means last one didn't close ever, need to use stricter action
          val innerForceStop = aliveProcesses?.any { it in processesBeingTerminated } == true
          
          // If the next TerminatingProcesses would equal the current state (same list, same
          // forceStop), the flow would not emit it, and the collector would never retry. In that
          // case the machine falls back to Idle with forceStop true. Example: a forced attempt on
          // [A] leaves [A] again, which gives Idle(force).
          when (val toolState = event.state) {
            ProcessesState.ReadyToProceed -> State.ApplyAction
            is ProcessesState.ToolIsRunning -> State.Idle(toolState, state.forceStop)
            // if the same processes survived a forced stop, hand control back to the user
            is ProcessesState.ToolProcessesAreRunning -> State.TerminatingProcesses(toolState, innerForceStop).takeIf { it != state }
              ?: State.Idle(toolState, forceStop = true)
            is ProcessesState.OtherProcessesAreRunning, is ProcessesState.UnknownReason -> State.Idle(event.state, forceStop = false)
          }
        }
      }
    }.build()
  
  init {
    coroutineScope.launch {
      // collectLatest cancels work for a state as soon as a newer state arrives, so only the
      // latest state's action completes.
      stateMachine.state.collectLatest { state ->
        // load the processes state once the machine enters loading
        if (state is State.LoadingState) {
          process(Event.UpdateState(checkRunningProcesses()))
        }
        // Stops the tool or the processes, then reports what is still running.
        if (state is State.TerminatingTool) {
          // Shutdown is capped at shutdownTimeout. On timeout, null is discarded and the recheck
          // still runs, so the machine never waits forever.
          withTimeoutOrNull(shutdownTimeout) { state.state.toolProcess.shutdown(state.forceStop) }
          process(Event.UpdateState(checkRunningProcesses()))
        }
        if (state is State.TerminatingProcesses) {
          // The timeout is passed to destroy rather than wrapped here. Afterwards the recheck
          // decides whether the PIDs are gone.
          toolProcessManager.destroy(state.state.processes.map { it.pid }, state.forceStop, shutdownTimeout)
          process(Event.UpdateState(checkRunningProcesses()))
        }
      }
    }
  }
  
  fun getState(): StateFlow<State> = stateMachine.state
  
  /**
   * Exceptions from the state machine are logged and swallowed, so neither UI callers nor the
   * collector coroutine fail because of them.
   */
  fun process(event: Event) {
    try {
      stateMachine.process(event)
    } catch (e: Exception) {
      Logger.error(e)
    }
  }
  
  /**
   * A running tool process for the channel takes priority. canUninstall is consulted only when
   * there is none, or when its state value is null or not running.
   */
  internal suspend fun checkRunningProcesses(): State.ProcessesState {
    val toolProcess = toolProcessManager.findByChannelId(channelId)
    toolProcess?.state?.value?.let {
      if (toolProcess.isRunning) {
        // allow termination
        return State.ProcessesState.ToolIsRunning(toolProcess)
      }
    }
    
    return when (val canUninstall = toolStateManager.canUninstall(channelId)) {
      is UninstallResult.Running -> {
        // Processes from the tool directory win. Example: [tool P1, other P2] gives
        // ToolProcessesAreRunning([P1]), and P2 is reported only after P1 is gone.
        val (tool, other) = canUninstall.processes.partition {
          it.fromToolDirectory
        }
        if (tool.isNotEmpty()) {
          State.ProcessesState.ToolProcessesAreRunning(tool)
        } else {
          State.ProcessesState.OtherProcessesAreRunning(other)
        }
      }
      
      is UninstallResult.Blocked -> {
        // Any other result from canUninstall counts as ready.
        State.ProcessesState.UnknownReason(canUninstall.by)
      }
      
      else -> {
        State.ProcessesState.ReadyToProceed
      }
    }
  }
  
  companion object {
    private val initialStateLoadingTimeout = 300.milliseconds
    /**
     * This timeout applies both to tool shutdown and to each destroy call.
     */
    private val shutdownTimeout = 8.seconds
  }
}
