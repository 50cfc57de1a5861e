/*
 * Sends the entered troubleshooting token to the account provider and updates the error, loader
 * and text field states from the result.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider

internal suspend fun submitTroubleshootCode(
    jba: JetBrainsAccountProvider,
    input: TextFieldValue,
    onTroubleshootEnd: () -> Unit,
    errorState: MutableState<Boolean>,
    loaderState: MutableState<Boolean>,
    textState: MutableState<TextFieldValue>,
) {
    // The error flag is the inverse of the token check, and the loader stops whatever the outcome.
    errorState.value = !jba.tryHandleIDEToken(input.text)
    loaderState.value = false

    // On failure the typed text stays for correction.
    if (!errorState.value) {
        textState.value = TextFieldValue("")
        onTroubleshootEnd()
    }
}
