/*
 * Shows a dialog that collects one string from the user. It displays a title prefixed with the
 * provider name, a description list and an input field, and keeps the typed text in remembered
 * state. The confirm button sends that text to onConfirmRequest.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.InputType
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.PasswordInput
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun InputDialog(
    providerName: String?,
    initialValue: String?,
    inputType: InputType,
    title: LocalizableString,
    content: List<DescriptionTree>,
    confirmButtonText: LocalizableString,
    dismissButtonText: LocalizableString,
    onDismissRequest: () -> Unit,
    onConfirmRequest: (String) -> Unit,
) {
    val i18n = LocalI18n.current
    // Because of remember, initialValue is read only on first composition, so later changes to it
    // do not reset the field. A null initialValue starts the field empty.
    val value = remember { mutableStateOf(TextFieldValue(initialValue ?: "")) }

    val confirmButtonText = localize(confirmButtonText, i18n)
    val dismissButtonText = localize(dismissButtonText, i18n)

    Dialog(
        primaryButton = confirmButtonText,
        onPrimaryAction = { onConfirmRequest(value.value.text) },
        dismissButton = dismissButtonText,
        onDismissAction = { onDismissRequest() },
        titleContent = { Text(prefixedDialogTitle(providerName, localize(title, i18n))) }
    ) {
        SpacedColumn(spacing = getUnit(1)) {
            DescriptionList(content, getUnit(1))
            // Only PASSWORD uses the masked field; every other InputType gets the plain Input.
            if (inputType == InputType.PASSWORD) {
                PasswordInput(value = value.value, onValueChange = { value.value = it })
            } else {
                Input(value = value.value, onInput = { value.value = it })
            }
        }
    }
}
