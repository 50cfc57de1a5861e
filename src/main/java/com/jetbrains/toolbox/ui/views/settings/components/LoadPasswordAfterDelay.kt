package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.delay

// Fills the empty password field from the known password, otherwise asks the view model to load it.
private suspend fun loadPasswordAfterDelay(
    state: SettingsViewState.Proxy,
    passwordState: MutableState<TextFieldValue?>,
    viewModel: SettingsViewModel.Proxy,
) {
    val password = state.password
    if (password != null) {
        // A field that already holds a value is left untouched.
        if (passwordState.value == null) {
            // Places the cursor after the last character.
            passwordState.value = TextFieldValue(password, TextRange(password.length))
        }
    } else {
        // Waits 500 ms, then asks the view model to load the password.
        delay(500)
        viewModel.loadPasswordOnce()
    }
}
