package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.theme.CrystalPalette

// Content of the display name field, the hints below the heap size field,
// and the heap size input handler.

@Composable
private fun RowScope.displayNameFieldContent(
    value: TextFieldValue,
    onInput: (TextFieldValue) -> Unit,
    i18n: I18n
) {
    Input(
        value = value,
        onInput = onInput,
        label = i18n.tr("Display name")
    )
}

@Composable
private fun ColumnScope.xmxFieldHints(
    isValidXmxState: State<Boolean>,
    isInvalidXmxState: State<Boolean>,
    isOutOfRangeXmxState: State<Boolean>,
    i18n: I18n,
    normalizedDefaultXmx: Long
) {
    // The hints share one top-start position, so one fades in where another fades out.
    Box(
        contentAlignment = Alignment.TopStart,
    ) {

        FastFadeInOut(isValidXmxState.value) {
            Text(i18n.tr("Heap size in mebibytes. Default is {{size}} MiB", "size" to normalizedDefaultXmx.toString()))
        }

        FastFadeInOut(isInvalidXmxState.value) {
            Text(
                i18n.tr("Heap size must be a number"),
                style = MaterialTheme.typography.body2.copy(color = CrystalPalette.Statuses.redText.current)
            )
        }

        FastFadeInOut(isOutOfRangeXmxState.value) {
            Text(
                i18n.tr("Heap size cannot be less than {{minValue}} MiB", "minValue" to normalizedDefaultXmx.toString()),
                style = MaterialTheme.typography.body2.copy(color = CrystalPalette.Statuses.redText.current)
            )
        }
    }
}

// Reports a change only for a valid, non-empty heap size that differs from the current one.
private fun onXmxInput(
    inputValueState: MutableState<TextFieldValue>,
    isValidXmxState: State<Boolean>,
    normalizedXmx: Long?,
    onChange: (String) -> Unit,
    copyInputValueState: MutableState<TextFieldValue>,
    inputValue: TextFieldValue
) {
    // Both states take every keystroke, even invalid ones, so the field keeps what was typed while
    // the hints flag the error.
    inputValueState.value = inputValue
    copyInputValueState.value = inputValue
    if (isValidXmxState.value) {
        val inputText = inputValue.text
        // Empty text is never reported. With a null normalizedXmx any non-empty value counts as a
        // change.
        if (inputText.isNotEmpty() && inputText.toLongOrNull() != normalizedXmx) {
            // The value is reported in mebibytes with the "m" suffix, so typing "2048" reports
            // "2048m".
            onChange(inputText + "m")
        }
    }
}
