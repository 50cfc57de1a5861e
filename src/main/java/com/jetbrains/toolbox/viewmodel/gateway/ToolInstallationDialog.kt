/*
 * Turns a pre-install check result into a yes/no answer for whether installation should proceed. A
 * possible failure asks the user through a dialog, a certain failure shows a localized error
 * snackbar and returns false, and a success returns true without any UI.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import kotlinx.coroutines.flow.StateFlow

class ToolInstallationDialog(
    private val manager: DialogManager,
    private val snackbarManager: SnackbarManager,
    private val i18nState: StateFlow<I18n>,
) {

    suspend fun showDialog(message: PreInstallCheckResult): Boolean =
        when (message) {
            is PreInstallCheckResult.MayFail ->
                manager.showToolInstallationMayFailDialog(message.reason.localize(i18nState.value))

            is PreInstallCheckResult.WillFail -> {
                // The reason is localized with the i18n value current at call time, then wrapped
                // as an installation-error snackbar.
                message.reason.localize(i18nState.value)
                    .let { snackbarManager.installationError(it) }
                    .let { snackbarManager.showSnackbar(it) }
                false
            }

            is PreInstallCheckResult.WillSucceed -> true
        }
}
