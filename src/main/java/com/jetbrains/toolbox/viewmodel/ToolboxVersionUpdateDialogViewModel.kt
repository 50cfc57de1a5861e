/*
 * Combines the dialog manager's current dialog, the program's own channel state, a local updating
 * flag and the translations into one State. The state is null when no dialog is shown. update
 * raises the flag, which disables the buttons, and asks the tool manager to update the program's
 * channel. remindLater hides the dialog.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ToolboxVersionUpdateDialogManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Clock
import kotlinx.datetime.toDeprecatedInstant

/**
 * The organisation's dialog about this program's version: too old to work, or to be updated before a deadline.
 * Null while no dialog is shown.
 */
class ToolboxVersionUpdateDialogViewModel(
    private val dialogManager: ToolboxVersionUpdateDialogManager,
    private val toolManager: ToolManager,
    private val clock: Clock,
    i18n: StateFlow<I18n>,
) {
    /**
     * hasActions decides whether any button row shows. hasUpdateAction and hasPostponeAction pick
     * the buttons within it.
     */
    data class State(
        val title: String,
        val text: String,
        val notice: String?,
        val actionsEnabled: Boolean,
        val hasActions: Boolean,
        val hasUpdateAction: Boolean,
        val hasPostponeAction: Boolean,
    )

    /**
     * Set by update; while it is true, actionsEnabled is false.
     */
    private val updating = MutableStateFlow(false)
    /**
     * When no channel state exists for the program's own channel, this flow stays null, so
     * hasUpdate is false.
     */
    private val selfChannel: StateFlow<ChannelState?> = toolManager.channelState[WellKnownChannelId.toolbox] ?: MutableStateFlow(null)

    /**
     * hasUpdate is true only when the channel offers an update option.
     */
    val state: StateFlow<State?> = combineStates(dialogManager.dialog, selfChannel, updating, i18n) { dialog, channel, updating, i18n ->
        val hasUpdate = channel?.changeOptions?.update != null
        when (dialog) {
            null -> null
            is ToolboxVersionUpdateDialog.UnsupportedVersion -> State(
                i18n.tr("Update required"),
                i18n.tr("Your organization no longer supports this version. Update to version {{version}} or later to continue.", "version" to dialog.minimumSupportedVersion),
                null, !updating, hasUpdate, hasUpdate, false,
            )
            is ToolboxVersionUpdateDialog.RestrictedVersion -> State(
                i18n.tr("Update recommended"),
                i18n.tr("Your organization asks you to update before {{deadline}}.", "deadline" to dialog.deadline),
                dialog.reason, !updating, true, hasUpdate, clock.now().toDeprecatedInstant() < dialog.deadline,
            )
        }
    }

    fun update() {
        updating.value = true
        toolManager.update(WellKnownChannelId.toolbox)
    }

    fun remindLater() {
        dialogManager.hideDialog()
    }
}
