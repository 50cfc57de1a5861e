/*
 * Shows the dialog that asks whether to continue an update, driven by the view model's state flow.
 * When the state becomes Closed, onConfirm runs once. When the state is Ready, a dialog is shown
 * whose loader, message, optional process list and primary button all come from that state. The
 * primary button goes through the view model, while Cancel calls onCancel directly. The private
 * helpers turn the state's message and button type into localized text.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState.PrimaryButtonState
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogState.PrimaryButtonState.Type
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogViewModel
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import com.jetbrains.toolbox.ui.components.Loader

@Composable
fun ContinueUpdateDialog(viewModel: ContinueUpdateDialogViewModel, onConfirm: () -> Unit, onCancel: () -> Unit) {
    val state by viewModel.state.collectAsState()
    val i18n = localI18n.current
    // Kept across recompositions. It starts collapsed and is only set to false, by ProcessList's
    // expand callback, so the list stays expanded until this composable leaves composition.
    val collapsedProcessList = remember { mutableStateOf(true) }

    if (state is ContinueUpdateDialogState.Closed) {
        // Keyed on Unit, so this runs once while the Closed branch stays in composition, and later
        // recompositions in Closed do not call onConfirm again.
        LaunchedEffect(Unit) { onConfirm() }
    }

    (state as? ContinueUpdateDialogState.Ready)?.let { readyState ->
        Dialog(
            titleContent = viewModel.title?.localize(i18n)?.let { { Text(it) } }, content = {
                Column {
                    SpacedRow(0.75.unit) {
                        if (readyState.showLoader) {
                            alignedByBaseline { Loader(size = 2.5.unit) }
                        }

                        // Aligned by baseline so the text lines up with the optional loader in the
                        // same row.
                        Text(dialogMessage(readyState, i18n, viewModel.toolName), modifier = Modifier.alignByBaseline(), color = CrystalPalette.General.secondaryText.current)
                    }

                    readyState.processes?.let {
                        ProcessList(
                            processes = it, collapsed = collapsedProcessList.value
                        ) { collapsedProcessList.value = false }
                    }
                }
            }, primaryButton = readyState.primaryButtonState.text(i18n), onPrimaryAction = { viewModel.primaryButtonPressed() }, enabled = readyState.primaryButtonState.enabled, dismissButton = i18n.tr("Cancel"), onDismissAction = { onCancel() }
        )
    }
}

private fun dialogMessage(state: ContinueUpdateDialogState.Ready, i18n: I18n, toolName: String): String {
    return when (val msg = state.message) {
        is ContinueUpdateDialogState.Message.FailedToQuitTool -> {
            i18n.tr("{{appName}} failed to quit. Do you want to force quit it and update?", "appName" to toolName)
        }

        is ContinueUpdateDialogState.Message.FailedToStopProcesses -> {
            // trn chooses the singular or plural form from the process count, and a null process
            // list counts as 0. For example, one process gives "the process" and three give "the
            // processes".
            i18n.trn("Failed to stop the process using the tool directory:", "Failed to stop the processes using the tool directory:", state.processes?.size ?: 0)
        }

        is ContinueUpdateDialogState.Message.ProcessesAreRunning -> {
            i18n.trn("To continue updating, stop the process using the tool directory:", "To continue updating, stop the processes using the tool directory:", state.processes?.size ?: 0)
        }

        is ContinueUpdateDialogState.Message.TerminatingProcesses -> {
            i18n.tr("Stopping…")
        }

        is ContinueUpdateDialogState.Message.TerminatingTool -> {
            i18n.tr("Quitting…")
        }

        is ContinueUpdateDialogState.Message.UnknownReason -> {
            // An unknown reason is shown exactly as its stored value, without translation.
            msg.value
        }
    }
}

private fun PrimaryButtonState.text(i18n: I18n): String {
    // The when covers every Type, so adding a new type means adding a label here.
    return when (this.type) {
        Type.ForceQuitTool -> i18n.tr("Force quit and update")
        Type.StopProcesses -> i18n.tr("Stop and update")
        Type.ForceStopProcesses -> i18n.tr("Force stop and update")
    }
}

@JvmField
val continueUpdateDialogLoader: @Composable () -> Unit =  @Composable {
    Loader(
        color = CrystalPalette.General.secondaryIcon.current
    )
}
