package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.coroutines.flow.StateFlow

/**
 * The dialog that uninstalls a tool, quitting it and stopping the processes that use its
 * directory first.
 */
interface UninstallToolDialogViewModel {
    val state: StateFlow<UninstallToolDialogState>
    val toolName: String
    fun primaryButtonPressed()
}

sealed interface UninstallToolDialogState {
    data object Loading : UninstallToolDialogState
    data object Uninstalled : UninstallToolDialogState

    /**
     * [processes] lists the processes that keep the tool from being uninstalled;
     * [terminateProcesses] is true while they are being stopped.
     */
    data class Ready(
        val message: Message,
        val processes: List<UninstallResult.Running.Process>? = null,
        val terminateProcesses: Boolean = false,
        val primaryButtonState: PrimaryButtonState,
    ) : UninstallToolDialogState

    sealed interface Message {
        data object ReadyToUninstall : Message
        data object ToolIsRunning : Message
        data object FailedToQuitTool : Message
        data object FailedToStopProcesses : Message
        data object ProcessesAreRunning : Message
        data object TerminatingTool : Message
        data object TerminatingProcesses : Message
        data class UnknownReason(val value: String) : Message
    }

    data class PrimaryButtonState(val type: Type, val enabled: Boolean = true) {
        enum class Type { Uninstall, QuitTool, ForceQuitTool, StopProcesses, ForceStopProcesses }
    }
}

/**
 * The dialog that quits a running tool, and stops the processes that use its directory, so that
 * its update can go on.
 */
interface ContinueUpdateDialogViewModel {
    val state: StateFlow<ContinueUpdateDialogState>
    val toolName: String

    /**
     * "Tool 1.0 → 1.1" once the pending update is known.
     */
    val title: LocalizableString?
    fun primaryButtonPressed()
}

sealed interface ContinueUpdateDialogState {
    data object Loading : ContinueUpdateDialogState
    data object Closed : ContinueUpdateDialogState

    /**
     * [showLoader] is true while the tool or the processes are being stopped.
     */
    data class Ready(
        val message: Message,
        val processes: List<UninstallResult.Running.Process>?,
        val showLoader: Boolean,
        val primaryButtonState: PrimaryButtonState,
    ) : ContinueUpdateDialogState

    sealed interface Message {
        data object FailedToQuitTool : Message
        data object FailedToStopProcesses : Message
        data object ProcessesAreRunning : Message
        data object TerminatingTool : Message
        data object TerminatingProcesses : Message
        data class UnknownReason(val value: String) : Message
    }

    data class PrimaryButtonState(val type: Type, val enabled: Boolean = true) {
        enum class Type { ForceQuitTool, StopProcesses, ForceStopProcesses }
    }
}
