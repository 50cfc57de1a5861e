/*
 * Validates and saves the port range only when the dirty flag is set. The string that
 * validateAndSave returns for the start and end fields goes into the shared error state, which the
 * UI reads.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

private class DynamicPortForwardingValidation(
    private val dirty: MutableState<Boolean>,
    private val model: SettingsViewModel.Advanced,
    private val i18n: I18n,
    private val startTextFieldValue: MutableState<TextFieldValue>,
    private val endTextFieldValue: MutableState<TextFieldValue>,
    private val sshDynamicPortForwardingError: MutableState<String>,
) {
    /**
     * Called with no arguments. If nothing has been edited, it leaves the last error message as it
     * is.
     */
    operator fun invoke() {
        if(dirty.value) {
            sshDynamicPortForwardingError.value =
                validateAndSave(
                    model,
                    i18n,
                    startTextFieldValue,
                    endTextFieldValue
                )
        }
    }
}
