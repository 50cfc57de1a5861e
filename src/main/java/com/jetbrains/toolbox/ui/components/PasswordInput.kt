package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.LocalOnInputEventDelay

/**
 * The program's password field: the toolkit's password input, with [onValueChange] on each (debounced) keystroke and
 * [onValuePropagate] on Enter or focus loss, and a translated tooltip on the show/hide button. [error] and
 * [isErrorValue] are other names callers give [isError].
 */
@Composable
fun PasswordInput(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    onInputEventDelay: Long = LocalOnInputEventDelay.current,
    onValueChange: (TextFieldValue) -> Unit,
    onValuePropagate: ((TextFieldValue) -> Unit)? = null,
    enabled: Boolean = true,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    error: Boolean = false,
    isErrorValue: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    val i18n = LocalI18n.current
    org.jetbrains.crystal.PasswordInput(
        value,
        modifier,
        onInputEventDelay,
        onInput = onValueChange,
        onChange = onValuePropagate,
        enabled = enabled,
        label = label,
        placeholder = placeholder,
        isError = isError || error || isErrorValue,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        showPasswordButtonTooltip = { shown -> if (shown) i18n.tr("Hide password") else i18n.tr("Show password") },
    )
}
