/*
 * Debounces an edit to the custom SSH executable path. After two seconds it commits the input to
 * the field, sets the error flag when the model returns false for the path, and clears the dirty
 * flag.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.delay

private class CustomSshPathCheck(
    private val input: TextFieldValue,
    private val model: SettingsViewModel.Advanced,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val isError: MutableState<Boolean>,
    private val isDirty: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // If the coroutine is cancelled during this wait, none of the writes below happen.
        delay(2000)
        textFieldValue.value = input
        isError.value = !model.onCustomSshExecutablePathChange(input.text)
        isDirty.value = false
    }
}
