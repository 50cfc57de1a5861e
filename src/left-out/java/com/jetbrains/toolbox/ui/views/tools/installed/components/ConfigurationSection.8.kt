/*
 * Two composables serve a reset-all-settings flow: a private outlined button that hands its
 * onConfirm callback to ApplyButtonWithLeadingIcon as the action, and an alert that asks for
 * confirmation. The alert calls onConfirm from its Confirm button and onCancel from its Cancel
 * link or any dismiss request, and it holds no state of its own.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

@Composable
private fun ResetAllSettingsField(toolName: String, onConfirm: () -> Unit) {
    val i18n = LocalI18n.current
    // The {{toolName}} placeholder is filled in here, and the text is used only as the icon
    // button's content description.
    val resetAllIdeSettingsDescription =
        i18n.tr(
            "Reset all settings for {{toolName}}",
            "toolName" to toolName
        )

    ApplyButtonWithLeadingIcon(
        action = onConfirm,
        text = i18n.tr("Reset"),
        icon = ToolboxIcons.Redo,
        contentDescription = resetAllIdeSettingsDescription,
        buttonStyle = secondaryOutlinedButtonStyle()
    )
}

@Composable
fun ResetAllSettingsDialog(
    toolName: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    val i18n = LocalI18n.current
    // Dismiss requests go to onCancel, and because dismissOnClickOutside is false, a click outside
    // the dialog does not close it.
    Alert(
        title = { Text(i18n.tr("Reset all settings for {{toolName}}?", "toolName" to toolName)) },
        body = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    i18n.tr(
                        "VM options, installed and disabled plugins for {{toolName}} will be reset to the state provided by {{ideServicesName}}.",
                        "toolName" to toolName,
                        "ideServicesName" to "JetBrains IDE Services"
                    )
                )
                Text(i18n.tr("This operation cannot be undone."))
            }
        },
        applyButton = {

            DefaultButton(
                onClick = { onConfirm() },
                fullWidth = false
            ) {
                Text(i18n.tr("Confirm"))
            }
        },
        dismissButton = {
            HyperLinkDefaultButton(
                text = i18n.tr("Cancel"),
                onClick = { onCancel() }
            )
        },
        onDismissRequest = onCancel,
        dialogProperties = DialogProperties(dismissOnClickOutside = false)
    )
}
