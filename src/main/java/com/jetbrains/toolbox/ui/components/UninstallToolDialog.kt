/*
 * Shows a confirmation dialog for uninstalling a tool, driven by a view model's state flow. While
 * the state is Ready, the dialog takes its message, primary button label, enabled flag and
 * optional process list from that state. Each button press logs a usage counter first. The primary
 * button then hands off to the view model, and the dismiss button calls the cancel callback. When
 * the state becomes Uninstalled, the caller is notified once through onConfirm. Two private
 * helpers turn the state's message and button type into translated strings, and a separate loader
 * composable is exposed as a field.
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.Message
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogState.PrimaryButtonState.Type
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogViewModel

import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import com.jetbrains.toolbox.ui.components.Loader

@Composable
fun UninstallToolDialog(
    viewModel: UninstallToolDialogViewModel,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // collectAsState recomposes on every new state; a state that is neither Ready nor Uninstalled
    // renders nothing from this function.
    val state by viewModel.state.collectAsState()
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // remember keeps the flag across recompositions and nothing here resets it, so once expanded
    // the list stays expanded while this composable stays in composition.
    var collapsedProcessList by remember { mutableStateOf(true) }

    (state as? UninstallToolDialogState.Ready)?.let {
        // The primary action only calls primaryButtonPressed and does not close the dialog; it
        // stays shown until the state leaves Ready, and onConfirm runs only once the state is
        // Uninstalled.
        Dialog(
            primaryButton = text(it.primaryButtonState, i18n),
            dismissButton = i18n.tr("Cancel"),
            enabled = it.primaryButtonState.enabled,
            onPrimaryAction = {
                statisticsManager.logger.log(
                    Fus.Counters.UI.notifications,
                    FusEnums.UIAction.OK,
                    FusEnums.UIGenerator.MOUSE,
                    FusEnums.NotificationType.UNINSTALL_CONFIRMATION,
                )
                viewModel.primaryButtonPressed()
            },
            onDismissAction = {
                statisticsManager.logger.log(
                    Fus.Counters.UI.notifications,
                    FusEnums.UIAction.CANCEL,
                    FusEnums.UIGenerator.MOUSE,
                    FusEnums.NotificationType.UNINSTALL_CONFIRMATION,
                )
                onCancel()
            },
            titleContent = {
                Text(i18n.tr("Uninstalling {{appName}}", "appName" to viewModel.toolName))
            },
            content = {
                Column {
                    SpacedRow(spacing = getUnit(0.75)) {
                        // The spinner sits before the message only while terminateProcesses is
                        // true, baseline-aligned with the text.
                        if (it.terminateProcesses) {
                            alignedByBaseline {
                                Loader()
                            }
                        }
                        Text(
                            text = dialogMessage(it, i18n, viewModel.toolName),
                            color = CrystalPalette.General.secondaryText.current,
                            modifier = Modifier.alignByBaseline()
                        )
                    }

                    // The list is shown only when the state carries a non-null process list.
                    it.processes?.let { processes ->
                        ProcessList(
                            processes = processes,
                            collapsed = collapsedProcessList,
                            onExpand = { collapsedProcessList = false },
                        )
                    }
                }
            }
        )
    }

    // Notify the caller once the tool has been uninstalled
    if (state is UninstallToolDialogState.Uninstalled) {
        // Keyed on Unit, the effect starts once per entry of this branch into composition, so
        // recompositions while Uninstalled do not call onConfirm again.
        LaunchedEffect(Unit) {
            onConfirm()
        }
    }
}

private fun dialogMessage(
    state: UninstallToolDialogState.Ready,
    i18n: I18n,
    toolName: String
): String {
    // The when over the message is exhaustive; UnknownReason shows its raw value without
    // translation.
    return when (val message = state.message) {
        Message.ReadyToUninstall -> i18n.tr("Are you sure you want to uninstall {{appName}}?", "appName" to toolName)
        Message.ToolIsRunning -> i18n.tr(
            "{{appName}} is running. Do you want to quit it and uninstall?",
            "appName" to toolName
        )

        Message.FailedToQuitTool -> i18n.tr(
            "{{appName}} failed to quit. Do you want to force quit it and uninstall?",
            "appName" to toolName
        )

        // trn chooses the singular or plural text from the count; a null process list is counted
        // as 0.
        Message.FailedToStopProcesses ->
            i18n.trn(
                "Failed to stop the process using the tool directory:",
                "Failed to stop the processes using the tool directory:",
                state.processes?.size ?: 0
            )

        Message.ProcessesAreRunning -> i18n.trn(
            "To continue uninstalling, stop the process using the tool directory:",
            "To continue uninstalling, stop the processes using the tool directory:",
            state.processes?.size ?: 0
        )

        Message.TerminatingTool -> i18n.tr("Quitting…")
        Message.TerminatingProcesses -> i18n.tr("Stopping…")
        is Message.UnknownReason -> message.value
    }
}

/**
 * Maps each button type to its translated label; whether the button is enabled comes separately
 * from the state's enabled flag.
 */
private fun text(primaryButton: UninstallToolDialogState.PrimaryButtonState, i18n: I18n): String {
    return when (primaryButton.type) {
        Type.Uninstall -> i18n.tr("Uninstall")
        Type.QuitTool -> i18n.tr("Quit and uninstall")
        Type.ForceQuitTool -> i18n.tr("Force quit and uninstall")
        Type.StopProcesses -> i18n.tr("Stop and uninstall")
        Type.ForceStopProcesses -> i18n.tr("Force stop and uninstall")
    }
}

@JvmField
val uninstallToolDialogLoader: @Composable () -> Unit =  @Composable {
    Loader(
        color = CrystalPalette.General.secondaryIcon.current
    )
}
