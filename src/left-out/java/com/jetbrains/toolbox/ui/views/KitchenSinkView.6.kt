/*
 * Every button here launches a coroutine on the passed UI scope, hands it the DialogManager, and
 * returns from the click at once. The alert row keeps the chosen AlertLevel in remembered state,
 * which the Select writes and the launched coroutine receives. The auto-cancel button starts two
 * coroutines: one for the dialog, and a second that is given the first one's Job.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.layout.SpacedRow

// Composable rows and buttons of the gateway components section,
// which open the various alert and error dialogs.

@Composable
private fun RowScope.gatewayRowItems(
    selectItems: List<SelectItem<AlertLevel>>,
    uiCoroutineScope: CoroutineScope,
    dialogManager: DialogManager,
    levelDelegate: MutableState<AlertLevel>,
) {
    // Select shows levelDelegate.value and writes each picked level back into it, which triggers
    // recomposition.
    Select(selectItems, levelDelegate.value, onValueChange = { v -> levelDelegate.value = v })
    // The MutableState itself is passed rather than its value, so the coroutine can read whatever
    // level is selected when it looks.
    Button("Show Alert dialog") { uiCoroutineScope.launch { gatewayAlertDialogCoroutine(dialogManager, levelDelegate) } }
}

@Composable
private fun RowScope.gatewayButtonsRow(
    uiCoroutineScope: CoroutineScope,
    dialogManager: DialogManager,
) {
    // remember keeps the selection across recompositions; without it the level would reset to INFO
    // each time.
    val levelDelegate = remember { mutableStateOf(AlertLevel.INFO) }
    // One item per AlertLevel entry, labelled by its enum name, rebuilt on every recomposition.
    val selectItems = AlertLevel.entries.map { SelectItem(it.name, it) }
    SpacedRow(1.unit, verticalAlignment = Alignment.CenterVertically) {
        gatewayRowItems(selectItems, uiCoroutineScope, dialogManager, levelDelegate)
    }
}

@Composable
private fun RowScope.gatewayErrorDialogButton(
    uiCoroutineScope: CoroutineScope,
    dialogManager: DialogManager,
) {
    Button("Show ErrorDescriptionDialog") { uiCoroutineScope.launch { gatewayErrorDialogCoroutine(dialogManager) } }
}

@Composable
private fun RowScope.gatewayHostKeyButton(
    uiCoroutineScope: CoroutineScope,
    dialogManager: DialogManager,
) {
    Button("Show HostKeyVerificationFailed") { uiCoroutineScope.launch { gatewayHostKeyCoroutine(dialogManager) } }
}

@Composable
private fun RowScope.gatewayWidePermissionsButton(
    uiCoroutineScope: CoroutineScope,
    dialogManager: DialogManager,
) {
    Button("Show TooWidePermissions environment error") { uiCoroutineScope.launch { gatewayWidePermissionsCoroutine(dialogManager) } }
}

@Composable
private fun RowScope.gatewayAutoCancelButton(
    uiCoroutineScope: CoroutineScope,
    dialogManager: DialogManager,
) {
    Button("Show dialog and auto-cancel after 2 seconds") {
        // The Job is kept so the second launch can be handed the dialog coroutine.
        val cancelJob = uiCoroutineScope.launch { gatewayAutoCancelJobCoroutine(dialogManager) }
        // The watcher runs separately on the same scope, with the dialog Job as its input.
        uiCoroutineScope.launch { gatewayAutoCancelWatchCoroutine(cancelJob) }
    }
}
