/*
 * Two dialog view models, each driving a ProcessesTerminationStateMachine for one channel. Each
 * class reads the machine's state twice: once through a collector that maps machine states to
 * dialog states, shared eagerly from a Loading start, and once in init, where it answers states by
 * feeding events back. The uninstall dialog answers Initializing by looking up the tool and
 * ApplyAction by uninstalling; the update dialog hands every state to handleProcessesState. The
 * primary button only sends ButtonPressed to the machine.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Runs the termination state machine for an uninstall: the tool is quit and the processes that
 * use its directory are stopped, then the user confirms and the tool is uninstalled.
 */
internal class UninstallToolDialogViewModelImpl(
    private val channelId: ChannelId,
    private val toolStateManager: ToolStateManager,
    toolProcessManager: ToolProcessManager,
    coroutineScope: CoroutineScope,
) : UninstallToolDialogViewModel {
    /**
     * Each dialog owns its own machine, built on the given scope, which also runs both collectors
     * below.
     */
    private val stateMachine = ProcessesTerminationStateMachine(channelId, toolStateManager, toolProcessManager, coroutineScope)

    /**
     * Stays empty until the Initializing step finds the installed tool; when none is found the
     * machine gets Failed and the name stays empty.
     */
    override var toolName: String = ""
        private set

    @Suppress("UNCHECKED_CAST")
    override val state: StateFlow<UninstallToolDialogState> = object : Flow<UninstallToolDialogState> {
        override suspend fun collect(collector: FlowCollector<UninstallToolDialogState>) {
            // The mapping collector is typed for Any, so the typed collector is cast; the cast is
            // unchecked at runtime and holds because the mapper emits only uninstall dialog
            // states. SharingStarted.Eagerly starts collecting at construction, so Loading shows
            // until the first mapped state.
            stateMachine.getState().collect(StateToUninstallDialogStateCollector<Any>(collector as FlowCollector<Any>))
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, UninstallToolDialogState.Loading)

    init {
        coroutineScope.launch {
            stateMachine.getState().collect { state ->
                when (state) {
                    ProcessesTerminationStateMachine.State.Initializing -> {
                        // Reads the tool once, as it is at this moment; a tool installed later is
                        // not seen here.
                        val tool = toolStateManager.getInstalledTool(channelId).value
                        if (tool == null) {
                            stateMachine.process(ProcessesTerminationStateMachine.Event.Failed)
                        } else {
                            toolName = tool.toolName
                            stateMachine.process(ProcessesTerminationStateMachine.Event.Initialized())
                        }
                    }
                    ProcessesTerminationStateMachine.State.ApplyAction -> {
                        // Success is sent only after uninstall returns; if uninstall throws, the
                        // launched coroutine ends and no later states are answered.
                        toolStateManager.uninstall(channelId)
                        stateMachine.process(ProcessesTerminationStateMachine.Event.Success)
                    }
                    else -> Unit
                }
            }
        }
    }

    override fun primaryButtonPressed() = stateMachine.process(ProcessesTerminationStateMachine.Event.ButtonPressed)
}

/**
 * Runs the termination state machine before an update; handleProcessesState moves it on, and the
 * update starts once nothing blocks it.
 */
internal class ContinueUpdateDialogViewModelImpl(
    internal val channelId: ChannelId,
    internal val toolStateManager: ToolStateManager,
    toolProcessManager: ToolProcessManager,
    coroutineScope: CoroutineScope,
) : ContinueUpdateDialogViewModel {
    private val stateMachine = ProcessesTerminationStateMachine(channelId, toolStateManager, toolProcessManager, coroutineScope)

    /**
     * Left as empty and null here; the getters below read these fields on every access, so values
     * set within the module show through.
     */
    internal var _toolName: String = ""
    internal var _title: LocalizableString? = null

    override val toolName: String get() = _toolName
    override val title: LocalizableString? get() = _title

    /**
     * Unlike the uninstall dialog, the mapping collector takes the typed collector directly, so no
     * cast is needed.
     */
    override val state: StateFlow<ContinueUpdateDialogState> = object : Flow<ContinueUpdateDialogState> {
        override suspend fun collect(collector: FlowCollector<ContinueUpdateDialogState>) {
            stateMachine.getState().collect(StateToDialogStateCollector(collector))
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, ContinueUpdateDialogState.Loading)

    init {
        coroutineScope.launch {
            // States are handled one at a time, in the order the machine emits them.
            stateMachine.getState().collect { handleProcessesState(it) }
        }
    }

    internal fun process(event: ProcessesTerminationStateMachine.Event) = stateMachine.process(event)

    override fun primaryButtonPressed() = process(ProcessesTerminationStateMachine.Event.ButtonPressed)
}
