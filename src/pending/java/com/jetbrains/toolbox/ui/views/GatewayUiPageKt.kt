package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.PasswordInput
import org.jetbrains.crystal.Input
import kotlin.math.ceil

/**
 * Null means no enclosing form supplies a submit action, so fields keep the default keyboard
 * options and no Go action.
 */
private val LocalSubmitFunction: ProvidableCompositionLocal<(() -> Unit)?> = compositionLocalOf { null }

@Composable
private fun VerifiedTextField(field: TextField) {
    val focusRequester = remember { FocusRequester() }
    var validateOnEdit by remember { mutableStateOf(false) }
    val modifiers by field.modifiers.collectAsState()
    val label by field.labelState.collectAsState()
    // Remembered so the cursor and selection survive recomposition. It is seeded once from the
    // field's current content.
    var textFieldValue by remember { mutableStateOf(TextFieldValue(field.contentState.value)) }
    val rawTextField by field.contentState.collectAsState()
    // Keep the local editor state in sync with external content changes
    if (textFieldValue.text != rawTextField) {
        // Rebuilding the value resets the cursor and selection. So this runs only when the
        // external text really differs, not after the field's own edits, which are written back
        // first.
        textFieldValue = TextFieldValue(rawTextField)
    }
    val weightState by field.weightState.collectAsState()
    val weight = weightState
    val placeholder by field.placeholderState.collectAsState()
    val autoFocus by field.autoFocusState.collectAsState()
    val textType by field.textTypeState.collectAsState()
    val i18n = LocalI18n.current

    val enabled = modifiers.all { it !is FieldModifier.Disabled }
    // The first error-type modifier wins. Null means no error is shown.
    val error = modifiers.firstOrNull { isError(it) }?.let { localizedError(it, i18n) }
    if (error != null) {
        validateOnEdit = true
    }

    val submitForm = LocalSubmitFunction.current
    val keyboardOptions = if (submitForm != null) KeyboardOptions(imeAction = ImeAction.Go) else KeyboardOptions.Default
    val keyboardActions = if (submitForm != null) {
        KeyboardActions(onGo = { submitForm() })
    } else {
        KeyboardActions.Default
    }

    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()) {
            if (textType == TextType.Password) {
                PasswordInput(
                    textFieldValue,
                    Modifier.let { if (weight == null) it else it.weight(weight) }.focusRequester(focusRequester),
                    0L,
                    { newValue ->
                        textFieldValue = newValue
                        // Writes back to the shared state so the sync check above sees equal text
                        // and leaves the cursor alone.
                        field.contentState.value = newValue.text
                    },
                    enabled = enabled,
                    label = label.localize(i18n),
                    placeholder = placeholder?.localize(i18n),
                    isError = error != null,
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                )
            } else {
                Input(
                    textFieldValue,
                    Modifier.let { if (weight == null) it else it.weight(weight) }.focusRequester(focusRequester),
                    { newValue ->
                        textFieldValue = newValue
                        field.contentState.value = newValue.text
                    },
                    enabled = enabled,
                    label = label.localize(i18n),
                    placeholder = placeholder?.localize(i18n),
                    isError = error != null,
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                )
            }
            if (weight != null) {
                // Fill the rest of the row up to the next whole weight
                val totalWeight = ceil(weight)
                // Compose rejects a zero weight, so the spacer is added only for fractional
                // weights. For example, 1.5 gives a spacer of 0.5, while 2.0 gives none.
                if (totalWeight > weight) {
                    Spacer(Modifier.weight(totalWeight - weight))
                }
            }
            // Keyed on the flag, so focus is requested again whenever it turns true.
            LaunchedEffect(autoFocus) {
                if (autoFocus) {
                    focusRequester.requestFocus()
                }
            }
        }
        // An empty message is passed when there is no error; the first argument decides whether it
        // shows.
        ValidationError(error != null, error ?: "", Modifier.padding(top = 1.unit))
    }
}
