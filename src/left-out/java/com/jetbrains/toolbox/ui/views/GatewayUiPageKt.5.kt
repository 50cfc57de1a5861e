/*
 * Provides the Compose event handlers, recompose entry points and slot lambdas for rendering
 * toolbox UI fields. Edit handlers copy new input from local Compose state into the field model,
 * through contentState, checkedState or selectedValueState. This keeps the editor and the field in
 * step. Keyboard-action helpers only forward to the given submit callback. The icon, selected-item
 * and key-value helpers return composable lambdas that take a Modifier or run in a RowScope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.CheckboxField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldV2
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.api.ui.components.SectionField
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.ValidatableField
import com.jetbrains.toolbox.api.ui.components.validate
import com.jetbrains.toolbox.platform.compatibility.toImageData
import com.jetbrains.toolbox.ui.components.ImageFromData
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.theme.CrystalPalette

// Entry points that re-run a composable with the same arguments when its scope is recomposed.

@Composable
private fun recomposeRowGroup(rowFields: Array<RowGroup.RowField>) {
    RowGroup(rowFields)
}

@Composable
private fun recomposeAccountDropdown(name: String, logout: () -> Unit, modifier: Modifier) {
    AccountDropdown(name, logout, modifier)
}

@Composable
private fun recomposeGwLabel(field: LabelField, content: @Composable RowScope.() -> Unit) {
    GwLabel(field, content)
}

@Composable
private fun recomposeGwLink(field: LinkField, content: @Composable RowScope.() -> Unit) {
    GwLink(field, content)
}

/**
 * Any keyboard action that reaches this scope submits the form, because the action type is never
 * checked.
 */
private fun KeyboardActionScope.submitVerifiedTextField(submitForm: () -> Unit) {
    submitForm()
}

private fun onVerifiedTextFieldValueChange(
    field: TextField,
    textFieldValue: MutableState<TextFieldValue>,
    validateOnEdit: MutableState<Boolean>,
    it: TextFieldValue,
) {
    // The local TextFieldValue is stored first so that the cursor and selection survive
    // recomposition, while the field model receives only the plain text.
    textFieldValue.value = it
    field.contentState.value = it.text
    // Validation runs on each keystroke only while validateOnEdit is true. The cast throws if the
    // TextField does not also implement ValidatableField.
    if (validateOnEdit.value) {
        (field as ValidatableField).validate()
    }
}

@Composable
private fun recomposeVerifiedTextField(field: TextField) {
    VerifiedTextField(field)
}

@Composable
private fun recomposeSection(field: SectionField) {
    Section(field)
}

// Picks the value whose string form matches the selected entry; throws if none matches.
private fun <T> selectRichDropdownValue(
    field: RichComboBoxField<T>,
    values: State<List<RichComboBoxField.Value<T>>>,
    it: String,
) {
    // Values are matched by toString(), so if two entries print the same, the earlier one in the
    // list wins. For example, with values [1, "1"] and selection "1", the Int 1 is chosen.
    field.selectedValueState.value = values.value.first { v -> v.value.toString() == it }.value
}

@Composable
private fun <T> recomposeRichDropdownField(field: RichComboBoxField<T>) {
    RichDropdownField(field)
}

// Picks the value whose string form matches the selected entry; throws if none matches.
private fun <T> selectRichDropdownV2Value(
    field: RichComboBoxFieldV2<T>,
    values: State<List<RichComboBoxFieldV2.Value<T>>>,
    it: String,
) {
    // Like the first variant, values that print the same resolve to the earliest entry in the
    // list.
    field.selectedValueState.value = values.value.first { v -> v.value.toString() == it }.value
}

@Composable
private fun <T> recomposeRichDropdownFieldV2(field: RichComboBoxFieldV2<T>) {
    RichDropdownFieldV2(field)
}

private fun KeyboardActionScope.submitAutocompleteInputField(submitForm: () -> Unit) {
    submitForm()
}

private fun onAutocompleteInputValueChange(
    field: AutocompleteTextField,
    textSelection: MutableState<TextRange>,
    textComposition: MutableState<TextRange?>,
    textFieldValue: MutableState<String>,
    newValue: TextFieldValue,
) {
    // Selection and composition ranges are kept apart from the text so the next TextFieldValue can
    // be rebuilt with the same cursor and IME composing span. The composition is null when nothing
    // is being composed.
    textSelection.value = newValue.selection
    textComposition.value = newValue.composition
    textFieldValue.value = newValue.text
    // Only the text reaches the field model, while the cursor and composition ranges stay local to
    // the editor.
    field.contentState.value = newValue.text
}

@Composable
private fun recomposeAutocompleteInputField(field: AutocompleteTextField) {
    AutocompleteInputField(field)
}

private fun onCheckboxCheckedChange(field: CheckboxField, it: Boolean) {
    // The new checked value is written straight into the field state, with no validation step.
    field.checkedState.value = it
}

@Composable
private fun recomposeCheckboxField(field: CheckboxField) {
    CheckboxField(field)
}

// Masked icons are tinted with the secondary text colour, others are drawn as they are.
private fun dropdownFieldIcon(svgIcon: SvgIcon): @Composable (Modifier) -> Unit = { iconModifier ->
    val data = svgIcon.toImageData()
    val filter = if (svgIcon.type == SvgIcon.IconType.Masked) {
        // The tint colour is read inside the composable lambda, so it follows the palette in
        // effect where the icon is drawn.
        ColorFilter.tint(CrystalPalette.General.secondaryText.current)
    } else {
        null
    }
    ImageFromData(data, iconModifier, colorFilter = filter)
}

@Composable
private fun recomposeDropdownField(field: ComboBoxField) {
    DropdownField(field)
}

/**
 * Wraps the given icon so the slot passes the caller's modifier through unchanged.
 */
private fun selectedItemIconSlot(selectedItemIcon: @Composable (Modifier) -> Unit): @Composable (Modifier) -> Unit =
    { iconModifier ->
        selectedItemIcon(iconModifier)
    }

/**
 * The key is shown as normal text and the value as secondary text, placed in sequence inside the
 * caller's row.
 */
private fun dropdownFieldKeyValue(key: String, value: String): @Composable RowScope.() -> Unit = {
    Text(key)
    SecondaryText(value)
}
