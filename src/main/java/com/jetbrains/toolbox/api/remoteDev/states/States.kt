package com.jetbrains.toolbox.api.remoteDev.states

import com.jetbrains.toolbox.api.core.ui.color.StateColor
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import kotlinx.coroutines.flow.MutableStateFlow

/** The state of an environment as its provider reports it. */
sealed interface RemoteEnvironmentState {
    /** Whether the program may connect to it now. */
    val isReachable: Boolean
    /** Shown before the agent's state. */
    val isPriorityShow: Boolean get() = false
}

/** The states that the program knows how to show. */
enum class StandardRemoteEnvironmentState(override val isReachable: Boolean) : RemoteEnvironmentState {
    Active(true),
    Unhealthy(true),
    Unreachable(false),
    Hibernated(false),
    Restarting(false),
    Initializing(false),
    Activating(false),
    Hibernating(false),
    Deleting(false),
    Error(false),
    Deleted(false),
    Failed(false),
    FailedToStart(false),
    Created(false),
    Inactive(false),
    PreparingTool(true),
}

/** A state of the provider's own, with a label, a colour and an icon of [EnvironmentStateIcons]. */
class CustomRemoteEnvironmentState(
    val label: String,
    val color: StateColor,
    override val isReachable: Boolean,
    val iconId: String? = null,
    override val isPriorityShow: Boolean = false,
) : RemoteEnvironmentState

/** Like [CustomRemoteEnvironmentState], with a translated label. */
class CustomRemoteEnvironmentStateV2(
    val label: LocalizableString,
    val color: StateColor,
    override val isReachable: Boolean,
    val iconId: String? = null,
    override val isPriorityShow: Boolean = false,
) : RemoteEnvironmentState

/** The icons a state may show. */
enum class EnvironmentStateIcons(val id: String) {
    NoIcon("noIcon"),
    Active("active"),
    Connecting("connecting"),
    Error("error"),
    Hibernated("hibernated"),
    Offline("offline"),
}

/** The colours of the standard states. */
interface EnvironmentStateColorPalette {
    fun getColor(state: StandardRemoteEnvironmentState): StateColor
}

/** The line under an environment's name. */
sealed class EnvironmentDescription {
    class General(val text: LocalizableString?) : EnvironmentDescription()
    class Error(val error: Throwable) : EnvironmentDescription()
    /** Work in progress; [progressState] goes from 0 to 1 unless [isIndefinite]. */
    class Progress(val text: LocalizableString, val isIndefinite: Boolean) : EnvironmentDescription() {
        val progressState: MutableStateFlow<Double> = MutableStateFlow(0.0)
    }
}

/** A problem of an environment that the thin client shows, with the fixes offered. */
interface EnvironmentIssue {
    val description: LocalizableString
    /** The problem may go away by itself. */
    val isTransient: Boolean
    val isFatal: Boolean
    val fixes: List<RunnableActionDescription>
}
