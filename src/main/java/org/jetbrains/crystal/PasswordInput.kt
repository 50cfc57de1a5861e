/*
 * Builds a password field on top of Input that masks the text until the user reveals it. A
 * remembered boolean is the only state: it picks the field's visual transformation, the tooltip
 * text and the toggle icon. ShowSecretToggle flips it on click, which recomposes all three
 * together. Every other parameter is passed to Input unchanged.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.decorations.cursor

/**
 * A password input field with a button to toggle the visibility of the entered text.
 * @see [Input]
 */
@Composable
fun PasswordInput(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    onInputEventDelay: Long = LocalOnInputEventDelay.current,
    onInput: ((textFieldValue: TextFieldValue) -> Unit)? = null,
    onChange: ((textFieldValue: TextFieldValue) -> Unit)? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    showPasswordButtonTooltip: (isPasswordShown: Boolean) -> String,
) {
    // Starts hidden, and the flag lives only in this composition, so callers can neither read nor
    // set it, and it resets to hidden if the field leaves composition.
    val showValueState = remember { mutableStateOf(false) }

    // A visual transformation changes only how the text is drawn, so value keeps the real
    // characters in both modes.
    val visualTransformation =
        if (showValueState.value) VisualTransformation.None else PasswordVisualTransformation()

    val trailingIconComposable = @Composable {
        // Read inside the trailing content so the tooltip text follows each toggle.
        val tooltipText = showPasswordButtonTooltip(showValueState.value)

        TooltipArea(tooltipText) {
            // The toggle follows enabled but not readOnly, so a read-only field can still be
            // revealed.
            ShowSecretToggle(showValueState, enabled)
        }
    }

    Input(
        value = value,
        modifier = modifier,
        onInputEventDelay = onInputEventDelay,
        onInput = onInput,
        onChange = onChange,
        enabled = enabled,
        readOnly = readOnly,
        label = label,
        placeholder = placeholder,
        isError = isError,
        textStyle = textStyle,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        trailingContent = trailingIconComposable,
    )

}

@Composable
fun ShowSecretToggle(state: MutableState<Boolean>, enabled: Boolean = true) {
    val icon = if (state.value) GenericImageKeys.Eye else GenericImageKeys.EyeClosed
    val modifier = Modifier.cursor(PointerIcon.Hand)

    // Keyed on state so the same click lambda is reused across recompositions until a different
    // state object is passed.
    val onClick = remember(state) {
        { state.value = !state.value }
    }

    IconButton(
        icon = icon,
        modifier = modifier,
        enabled = enabled,
        onClick = onClick,
    )
}
