package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.gateway.Combobox
import com.jetbrains.toolbox.ui.components.gateway.ComboboxItem
import com.jetbrains.toolbox.viewmodel.ActionModel
import kotlin.math.ceil

// Supplies the action run when the user submits the form from the keyboard; null when there is none.
private val LocalSubmitFunction: ProvidableCompositionLocal<(() -> Unit)?> = compositionLocalOf { null }

@Suppress("detekt:LongMethod")
@Composable
private fun AutocompleteInputField(field: AutocompleteTextField) {
    val label by field.labelState.collectAsState()
    // remember cursor location
    var textSelection by remember { mutableStateOf(TextRange.Zero) }
    var textComposition by remember { mutableStateOf<TextRange?>(null) }

    // Text survives recreation through rememberSaveable, but selection and composition use plain
    // remember and reset to their defaults.
    var textFieldValue: String by rememberSaveable {
        mutableStateOf(field.contentState.value)
    }
    // when typing (changing the textFieldValue, update the contentState)
    LaunchedEffect(textFieldValue) {
        // Skips the write when the flow already holds this text, so the two effects do not keep
        // writing to each other.
        if (textFieldValue != field.contentState.value) {
            field.contentState.value = textFieldValue
        }
    }

    val fieldContent by field.contentState.collectAsState()
    // Outside changes to the content override the local text. The equality check keeps the echo of
    // the user's own typing from resetting it.
    LaunchedEffect(fieldContent) {
        if (textFieldValue != fieldContent) {
            textFieldValue = fieldContent
        }
    }

    val weight by field.weightState.collectAsState()
    val values by field.valuesState.collectAsState()
    val modifiers by field.modifiers.collectAsState()
    val isError = modifiers.any { it.isError() }

    val submitForm = LocalSubmitFunction.current
    // The Go key is shown only when an enclosing form supplies a submit action.
    val keyboardOptions = when {
        submitForm != null -> KeyboardOptions(imeAction = ImeAction.Go)
        else -> KeyboardOptions.Default
    }

    val keyboardActions = when {
        submitForm != null -> KeyboardActions(onGo = { submitForm.invoke() })
        else -> KeyboardActions.Default
    }

    val i18n = LocalI18n.current
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()) {
            // Rebuilt on every composition from separate states, so the cursor position and IME
            // composition are kept across text updates.
            val value = TextFieldValue(textFieldValue, textSelection, textComposition)
            // Entries that are neither MenuItem nor ValueItem are dropped from the dropdown.
            val items = values.mapNotNull {
                when (it) {
                    is AutocompleteTextField.MenuItem -> ComboboxItem.Action(
                        name = it.value.localize(i18n),
                        onClick = it.onClick
                    )

                    is AutocompleteTextField.ValueItem -> ComboboxItem.Value(
                        value = it.value,
                        group = it.group?.let { group ->
                            ComboboxItem.Group(
                                name = group.text.localize(i18n),
                                action = group.action?.let { a -> ActionModel.fromActionDescription(a, i18n) }
                            )
                        },
                        onDelete = if (it.onDelete != null) { { it.onDelete?.run() } } else null
                    )

                    else -> null
                }
            }
            // `!!` is needed because a delegated property cannot be smart-cast after the null
            // check.
            val fieldWeight = if (weight == null) Modifier else Modifier.weight(weight!!)
            Combobox(
                value = value,
                items = items,
                modifier = fieldWeight,
                label = label.localize(i18n),
                isError = isError,
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                onValueChange = {
                    textSelection = it.selection
                    textComposition = it.composition
                    textFieldValue = it.text
                },
            )
            // pad the row up to the next whole weight
            weight?.let { w ->
                val value = ceil(w)
                // Pads the row so it totals a whole weight, e.g. weight 2.5 gives ceil 3 and a 0.5
                // spacer. Whole weights get no spacer, since Compose rejects a weight of zero.
                if (value > w) {
                    Spacer(Modifier.weight(value - w))
                }
            }
        }
    }
}
