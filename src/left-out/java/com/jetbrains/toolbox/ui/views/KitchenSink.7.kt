/*
 * Builds two Compose demo sections: one puts toolbox tray controls in a zebra-striped column, the
 * other shows two dialog buttons with their latest results. Each dialog row keeps its own
 * remembered result state and its own coroutine scope. A click launches the dialog call in that
 * scope, and writing the returned value into state recomposes the result text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.ui.services.TrayIconManager
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

// Tray icon row of the toolbox demo section: the toolbox specific tray controls in a zebra-striped column.
@Composable
private fun RowScope.TrayIconComponent(trayIconManager: TrayIconManager) {
  VerticalZebra(1.unit) {
    ToolboxSpecificSection(trayIconManager)
  }
}

// Gateway demo section whose buttons open a message dialog and a text input dialog and show their results.
@Composable
fun GatewayComponents(dialogManager: DialogManager) {
    VerticalZebra(1.unit) {
        Component {
            // The state is a nullable Boolean that starts at false, so the label reads "false"
            // before any click and can show "null" if the dialog returns null.
            var dialogResult by remember { mutableStateOf<Boolean?>(false) }
            // This scope is bound to this Component's composition, so leaving composition cancels
            // a pending dialog call and its result is never written.
            val uiCoroutineScope = rememberCoroutineScope()

            HorizontalZebra(1.unit) {
                Button("Show MessageDialog", onClick = { uiCoroutineScope.launch { dialogResult = dialogManager.showMessageDialog("Message title", "Message text") } })
                Text("Dialog result: $dialogResult")
            }
        }
        Component {
            // Starts empty, so the label reads "Dialog result: " until a text dialog returns.
            var dialogResult by remember { mutableStateOf("") }
            val uiCoroutineScope = rememberCoroutineScope()

            HorizontalZebra(1.unit) {
                Button("Show TextInputDialog", onClick = { uiCoroutineScope.launch { dialogResult = dialogManager.showTextInputDialog("Text dialog title", "Default text") } })
                Text("Dialog result: $dialogResult")
            }
        }
    }
}
