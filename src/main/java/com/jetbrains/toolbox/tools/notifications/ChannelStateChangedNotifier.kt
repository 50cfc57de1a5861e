/*
 * Collects every channel state transition in the given scope and shows an error notification when
 * the new state is a failed install or a failed update; all other states are ignored. The install
 * message carries the localized failure reason, and the update message carries the target build's
 * version name.
 */
package com.jetbrains.toolbox.tools.notifications

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Tells the user when installing or updating a tool fails.
 */
class ChannelStateChangedNotifier(
    transitions: SharedFlow<TransitionEvent<State, ChannelEvent>>,
    private val notifications: Notifications,
    private val i18n: I18n,
    private val appRestartInhibitor: AppRestartInhibitor,
    scope: CoroutineScope,
) {
    init {
        scope.launch {
            // Only the state reached matters and the event behind it is not examined, so each
            // transition into a failure state shows one message.
            transitions.collect { transition -> onTransition(transition.toState) }
        }
    }

    private suspend fun onTransition(state: State) {
        when (state) {
            is ChannelState.InstallationUnsuccessful -> notifications.showErrorMessage(
                i18n.tr("Couldn't install {{toolName}}: {{reason}}", "toolName" to state.tool.toolName, "reason" to state.reason.localize(i18n))
            )
            is ChannelState.UpdateFailed -> notifications.showErrorMessage(
                i18n.tr("Couldn't update {{toolName}} to {{version}}", "toolName" to state.tool.toolName, "version" to state.build.version.name)
            )
            else -> Unit
        }
    }
}
