/*
 * Fills the header text field from view state once a value is there. Until then, it asks the model
 * to load the header, after a pause.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.delay

private class AdditionalHeaderLoader(
    private val state: SettingsViewState.Advanced,
    private val value: MutableState<TextFieldValue?>,
    private val isTestingEnvironment: Boolean,
    private val model: SettingsViewModel.Advanced,
) {
    suspend operator fun invoke() {
        state.additionalHeaderValue?.let {
            // The field is set only while it is still null, so running this again never overwrites
            // later edits. The cursor goes at the end: a value of length 5 gives TextRange(5).
            if (value.value == null) {
                value.value = TextFieldValue(it, TextRange(it.length))
            }
        } ?: run {
            // delay loading outside the testing environment
            if (!isTestingEnvironment) {
                delay(500)
            }
            // This branch runs only while the state holds no header value yet.
            model.loadAdditionalHeaderOnce()
        }
    }
}
