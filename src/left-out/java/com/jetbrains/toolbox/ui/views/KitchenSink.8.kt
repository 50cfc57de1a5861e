/*
 * Builds the "Dialogs" demo section, where each Component row keeps its own remembered state and
 * has a button that launches a coroutine on uiCoroutineScope to call a suspend method of
 * DialogManager. Picker results are written into state and shown as text beside the button. The
 * alert row shares its level state with showAlertDialog through a getter and a setter lambda. The
 * dialog therefore opens with the level currently chosen in the Select, and a confirmed choice
 * flows back into that Select.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
internal fun GatewayComponentsColumnScope.GatewayComponents(
    uiCoroutineScope: CoroutineScope,
    dialogManager: DialogManager
) {
    SectionTitle("Dialogs")

    Component {
        // Starts at null, so the Text shows "null" until a pick completes. A null result from the
        // picker returns early, which keeps the previously shown value.
        val dialogResult = remember { mutableStateOf<Any?>(null) }
        HorizontalZebra(1.unit, verticalAlignment = Alignment.CenterVertically) {
            Button("Show directories picker") {
                uiCoroutineScope.launch {
                    val paths = dialogManager.openDirectoriesPicker("/var", setOf("/var")) ?: return@launch

                    dialogResult.value = paths
                }
            }
            Text(dialogResult.value.toString())
        }
    }
    Component {
        val dialogResult = remember { mutableStateOf<Any?>(null) }
        HorizontalZebra(1.unit, verticalAlignment = Alignment.CenterVertically) {
            // This list is rebuilt on each recomposition and is passed to openFilePicker as three
            // extension entries.
            val files = listOf(
                FileExtension("kts", "Kotlin Scripts"),
                FileExtension("jar", "JAR Archive"),
                FileExtension("war", "WAR Archive"),
            )
            Button("Show open dialog") {
                uiCoroutineScope.launch {
                    val paths = dialogManager.openFilePicker("/var", files = files) ?: return@launch

                    dialogResult.value = paths
                }
            }
            Text(dialogResult.value.toString())
        }
    }
    Component {
        // Uses a delegated property so that the lambdas below read and write the same state the
        // Select shows.
        var level by remember { mutableStateOf(AlertLevel.INFO) }
        // Each AlertLevel entry becomes an item labelled with its enum name, so the Select offers
        // every level.
        val selectItems = AlertLevel.entries.map {
            SelectItem(it.name, it)
        }
        HorizontalZebra(1.unit, verticalAlignment = Alignment.CenterVertically) {
            Select(items = selectItems, selected = level, onSelectedChange = { level = it })
            Button("Show Alert dialog") {
                uiCoroutineScope.launch {
                    // The getter is called only when the dialog is built, so it picks up the level
                    // selected just before the click. The setter updates state, which recomposes
                    // the Select.
                    showAlertDialog(dialogManager, { level }) { level = it }
                }
            }
        }
    }
    Component {
        Button("Show ErrorDescriptionDialog") {
            uiCoroutineScope.launch {
                showErrorDescriptionDialog(dialogManager)
            }
        }
    }
}

private suspend fun showAlertDialog(
    dialogManager: DialogManager,
    level: () -> AlertLevel,
    onLevelChanged: (AlertLevel) -> Unit
) {
    // Each field carries a reference key, and the result map is read by that key, so "alertLevel"
    // must match the lookup below.
    val alertDialogItems = listOf(
        ItemDialogParameter(
            label = "Message:",
            componentParameters = TextFieldParameter(text = "Hello!"),
            reference = "message",
        ),
        ItemDialogParameter(
            label = "Title:",
            componentParameters = TextFieldParameter(text = ""),
            reference = "title",
        ),
        ItemDialogParameter(
            label = "Allow hyperlinks in message",
            componentParameters = CheckboxParameter(value = false),
            reference = "allowHyperlinks",
        ),
        ItemDialogParameter(
            label = "Alert Level:",
            componentParameters = SelectParameter<AlertLevel>(
                items = AlertLevel.entries.map { SelectItem(it.name, it) },
                selected = level(),
            ),
            reference = "alertLevel",
        )
    )

    // A null result returns without touching the level.
    val result = dialogManager.openDialogRequest<AlertLevel>(
        dialogName = "Alert dialog",
        description = null,
        items = alertDialogItems,
        okButtonText = "OK",
        cancelButtonText = "Cancel"
    ) ?: return
    // If the "alertLevel" entry is missing or is not an AlertLevel, the safe cast yields null and
    // the function returns without calling onLevelChanged.
    onLevelChanged(
        result["alertLevel"] as? AlertLevel ?: return
    )
}
