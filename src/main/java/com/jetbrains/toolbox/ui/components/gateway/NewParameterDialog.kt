/*
 * Shows a dialog that collects a key and a multi-line value for a new parameter, validates both,
 * and reports the result through the view model. Each field keeps its text and its latest
 * ValidationResult in remembered state. Editing a field revalidates it, which sets the field's
 * error outline and shows or hides a red message beneath it. Save passes the trimmed pair to
 * model.answer only when both fields are valid, and Cancel answers null.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.dialogs.NewParameterDialogViewModel
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.TextArea
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import kotlin.text.Regex
import com.jetbrains.toolbox.api.ui.components.ValidationResult

// lowercase letters, capital letters, digits, hyphens, underscores, and points.
private val parameterKeyRegexp = Regex("^[A-Za-z][\\w._-]+\\w$")

/**
 * The checks run in order, so the first rule that fails supplies the message. The regex needs a
 * leading letter, at least one middle letter, digit, underscore, dot or hyphen, and a final
 * letter, digit or underscore, so it rejects keys shorter than 3 on its own. The length rule
 * exists to give a clearer message. For example, "a.b" passes, "ab" fails the length rule, and
 * "ab." fails the regex. Text is not trimmed here, so surrounding spaces fail the regex.
 */
private fun validateKey(v: String): ValidationResult = when {
    v.isBlank() -> ValidationResult.Invalid(notr("Key cannot be empty"))
    v.length < 3 -> ValidationResult.Invalid(notr("Key must be at least 3 characters long"))
    !parameterKeyRegexp.matches(v) -> ValidationResult.Invalid(
        notr("Key must begin with a letter and may only contain alphanumeric characters, hyphens, dots and underscores"),
    )
    else -> ValidationResult.Valid
}

/**
 * Only empty or whitespace-only values are rejected; newlines and any other content pass.
 */
private fun validateValue(v: String): ValidationResult = when {
    v.isBlank() -> ValidationResult.Invalid(notr("Value cannot be empty"))
    else -> ValidationResult.Valid
}

@Composable
fun NewParameterDialog(model: NewParameterDialogViewModel) {
    val i18n = LocalI18n.current
    // Both results start as Valid, so no errors appear before the user types or presses Save.
    var parameterKey by remember { mutableStateOf(TextFieldValue("")) }
    var keyValidation by remember { mutableStateOf<ValidationResult>(ValidationResult.Valid) }

    var parameterValue by remember { mutableStateOf(TextFieldValue("")) }
    var parameterValidation by remember { mutableStateOf<ValidationResult>(ValidationResult.Valid) }

    ConfirmationDialog(
        yesButtonLabel = i18n.tr("Save"),
        noButtonLabel = i18n.tr("Cancel"),
        answer = { accepted: Boolean ->
            if (accepted) {
                val value = parameterValue.text.trim()
                // Save revalidates both fields because a field the user never touched still holds
                // Valid. The value is checked after trimming, which is the text that gets sent.
                keyValidation = validateKey(parameterKey.text)
                parameterValidation = validateValue(value)
                // This reads the results assigned just above. If either is invalid, nothing is
                // answered and the dialog stays open with its messages shown.
                if (keyValidation.valid && parameterValidation.valid) {
                    model.answer(parameterKey.text.trim() to value)
                }
            } else {
                model.answer(null)
            }
        },
        titleContent = { Text(prefixedDialogTitle(model.providerName, model.title.localize(i18n))) }
    ) {
        VSpacer(2.unit)
        SpacedColumn(2.unit) {
            SpacedColumn(0.75.unit) {
                Input(
                    value = parameterKey,
                    label = "Key",
                    onValueChange = {
                        parameterKey = it
                        keyValidation = validateKey(parameterKey.text)
                    },
                    placeholder = "Enter a unique value as the key",
                    isError = !keyValidation.valid)
                // The message is shown only while the key is invalid; orEmpty covers a result with
                // no message.
                FadeInOut(
                    !keyValidation.valid,
                    enter = fastVerticalExpandTransition,
                    exit = fastVerticalShrinkTransition) {
                    WithContentColor(CrystalPalette.Statuses.redText) {
                        Text(keyValidation.errorMessage?.localize(i18n).orEmpty())
                    }
                }
            }
            SpacedColumn(0.75.unit) {
                // The value is revalidated only when its text changes, so a change that moves only
                // the cursor or selection keeps the current error state.
                TextArea(
                    state = parameterValue,
                    label = "Value",
                    onValueChange = {
                        if (it.text != parameterValue.text) parameterValidation = validateValue(it.text)
                        parameterValue = it
                    },
                    lines = 8,
                    isError = !parameterValidation.valid)
                FadeInOut(
                    !parameterValidation.valid,
                    enter = fastVerticalExpandTransition,
                    exit = fastVerticalShrinkTransition) {
                    WithContentColor(CrystalPalette.Statuses.redText) {
                        Text(parameterValidation.errorMessage?.localize(i18n).orEmpty())
                    }
                }
            }
        }
    }
}
