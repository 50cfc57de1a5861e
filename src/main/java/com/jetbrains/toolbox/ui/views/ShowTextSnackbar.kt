/*
 * Builds one SnackbarInfo from the typed text and a checkbox state, then suspends in
 * SnackbarManager.showSnackbar until it returns.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

/** Shows a snackbar using the text currently typed in [snackbarText]. */
private suspend fun showTextSnackbar(
    snackbarManager: SnackbarManager,
    textOnlyCheckedState: MutableState<Boolean>,
    snackbarText: MutableState<TextFieldValue>,
    defaultText: String,
) {
    // An empty field falls back to defaultText: "" shows defaultText, while "hi" stays "hi".
    val text = snackbarText.value.text.ifEmpty { defaultText }
    // Checked gives a title-less snackbar with no buttons; unchecked adds a title plus OK and
    // Cancel, and each case has its own test id.
    val info = if (textOnlyCheckedState.value) {
        SnackbarInfo(
            title = "",
            text = text,
            idForTests = "test (text-only)",
        )
    } else {
        SnackbarInfo(
            title = "Snackbar Title",
            text = text,
            actionButtonText = "OK",
            actionButtonNegative = "Cancel",
            idForTests = "test",
        )
    }
    snackbarManager.showSnackbar(info)
}
