/*
 * Shows two demo rows, each pairing a button with a label that reports the last result of a dialog
 * opened through the given DialogManager. A click launches a coroutine that builds the dialog and
 * its OK and Cancel buttons, hands them to the manager, and writes the returned value into
 * remembered Compose state, which recomposes the label.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.SpacedRow

@Composable
fun GatewayComponents(
    dialogManager: DialogManager,
) {
    val uiCoroutineScope = rememberUiCoroutineScope()

    Component {
        // Starts as null, so the label reads "Dialog result: null" until the first dialog call
        // returns; remember keeps the value across recompositions.
        val dialogResult = remember { mutableStateOf<Boolean?>(null) }
        SpacedRow(1.unit, verticalAlignment = Alignment.CenterVertically) {
            Button(
                text = "Show MessageDialog",
                onClick = {
                    uiCoroutineScope.launch {
                        // The value is written only once the call returns, and each further click
                        // launches another coroutine whose result replaces the previous one.
                        dialogResult.value = dialogManager.showMessageDialog(
                            dialog = dialogFactory.createMessageDialog("Here is your message"),
                            buttons = listOf(
                                Kit.toolbox.newButton(Kit.toolbox.OK_TEXT),
                                Kit.toolbox.newCancelButton()
                            )
                        )
                    }
                }
            )
            // Kotlin's string template prints a null Boolean as "null".
            Text("Dialog result: ${dialogResult.value}")
        }
    }

    Component {
        // Holds its own String result, separate from the first row's Boolean, so the two rows
        // never overwrite each other.
        val dialogResult2 = remember { mutableStateOf<String?>(null) }
        SpacedRow(1.unit, verticalAlignment = Alignment.CenterVertically) {
            Button(
                text = "Show TextInputDialog",
                onClick = {
                    uiCoroutineScope.launch {
                        dialogResult2.value = dialogManager.showTextInputDialog(
                            dialog = dialogFactory.createTextInputDialog(
                                title = "Here goes your multiline text input title",
                                description = "Here goes your multiline text input description"
                            ),
                            buttons = listOf(
                                Kit.toolbox.newButton(Kit.toolbox.OK_TEXT),
                                Kit.toolbox.newCancelButton()
                            )
                        )
                    }
                }
            )
            Text("Dialog result: ${dialogResult2.value}")
        }
    }
}
