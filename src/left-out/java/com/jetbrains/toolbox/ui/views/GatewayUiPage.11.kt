/*
 * Private accessors that unwrap Compose State and MutableState holders for the page's form, label,
 * link, text-field, section, dropdown, autocomplete, checkbox and validation views, with setters
 * that write back into the mutable ones. Each getter returns the holder's current value, so a read
 * made during composition is tracked by the Compose snapshot system, and a later write through the
 * matching setter invalidates that reader. Two helpers do more than unwrap: one runs an action and
 * may request that the page close, and another closes the page by stepping the navigator back.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.api.ui.components.RichComboBoxField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldV2
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.ProviderViewState

// Returns the error text of a field modifier, localized when needed, or null for non-error modifiers.
private fun FieldModifier.localizedError(i18n: I18n): String? = when (this) {
    is FieldModifier.LocalizableError -> localize(message, i18n)
    is FieldModifier.Error -> message
    else -> null
}

private fun gatewayUiFormFieldVisible(visible: State<Boolean>): Boolean = visible.value

private fun gatewayUiFormFieldBodyAction(action: State<RunnableActionDescription>): RunnableActionDescription =
    action.value

private fun gatewayUiFormFieldBodyLabels(labels: State<List<LocalizableString>>): List<LocalizableString> =
    labels.value

/**
 * Returns the stored index as is; nothing here checks it against the size of the labels list.
 */
private fun gatewayUiFormFieldBodySelectedItem(selectedItem: State<Int>): Int = selectedItem.value

private fun gatewayUiFormFieldBodyText(text: State<LocalizableString>): LocalizableString = text.value

/**
 * Returns the stored callback without calling it, so the caller decides when to invoke it, and a
 * new function put into the state is picked up on the next read.
 */
private fun gatewayUiFormFieldBodyOnLogOut(onLogOut: State<() -> Unit>): () -> Unit = onLogOut.value

// Runs an enabled action and closes the page when the action succeeded and asks for it.
private fun gatewayUiFormRunAction(onClosePageRequest: (() -> Unit)?, action: ActionModel) {
    // A disabled action is skipped entirely, so run() is never called and no close request is
    // made.
    if (action.enabled) {
        // When run() returns false, the page stays open whatever shouldClosePage says.
        if (action.run()) {
            if (action.shouldClosePage) {
                // The callback is nullable; with null the action still runs, but nothing is
                // closed.
                onClosePageRequest?.invoke()
            }
        }
    }
}

private fun gatewayUiFormFields(fields: State<List<UiField>>): List<UiField> = fields.value

private fun gatewayUiPageProviderViewState(providerViewState: State<ProviderViewState>): ProviderViewState =
    providerViewState.value

private fun gatewayUiPageViewTitle(viewTitle: State<LocalizableString>): LocalizableString = viewTitle.value

/**
 * Same body as gatewayUiFormFields; both only unwrap a State holding a UiField list.
 */
private fun gatewayUiPageFields(fields: State<List<UiField>>): List<UiField> = fields.value

private fun gatewayUiPageIsBusy(isBusy: State<Boolean>): Boolean = isBusy.value

/**
 * Closes the page by asking the navigator to go back one step; what is shown afterwards depends on
 * the Navigator.
 */
private fun gatewayUiPageClosePage(navigator: Navigator) {
    navigator.back()
}

private fun callToActionText(text: State<LocalizableString>): LocalizableString = text.value

private fun callToActionAction(action: State<RunnableActionDescription>): RunnableActionDescription = action.value

private fun gwLabelLabel(label: State<LocalizableString>): LocalizableString = label.value

private fun gwLabelStyle(style: State<LabelStyleType>): LabelStyleType = style.value

private fun gwLinkLabel(label: State<LocalizableString>): LocalizableString = label.value

private fun gwLinkUrl(url: State<String>): String = url.value

/**
 * This getter and the setter below act on one MutableState, so a value stored by
 * setVerifiedTextFieldValidateOnEdit is what the next read of that same state returns.
 */
private fun verifiedTextFieldValidateOnEdit(validateOnEdit: MutableState<Boolean>): Boolean = validateOnEdit.value

private fun setVerifiedTextFieldValidateOnEdit(validateOnEdit: MutableState<Boolean>, value: Boolean) {
    validateOnEdit.value = value
}

private fun verifiedTextFieldModifiers(modifiers: State<List<FieldModifier>>): List<FieldModifier> = modifiers.value

private fun verifiedTextFieldLabel(label: State<LocalizableString>): LocalizableString = label.value

private fun verifiedTextFieldTextFieldValue(textFieldValue: MutableState<TextFieldValue>): TextFieldValue =
    textFieldValue.value

/**
 * Replaces the whole TextFieldValue, so text, selection and composition are written together in
 * one state update.
 */
private fun setVerifiedTextFieldTextFieldValue(textFieldValue: MutableState<TextFieldValue>, value: TextFieldValue) {
    textFieldValue.value = value
}

/**
 * Null is passed through unchanged, so callers must handle missing raw text themselves.
 */
private fun verifiedTextFieldRawText(rawTextField: State<String?>): String? = rawTextField.value

/**
 * A null weight is returned as is, and no default is substituted here.
 */
private fun verifiedTextFieldWeight(weightState: State<Float?>): Float? = weightState.value

private fun verifiedTextFieldPlaceholder(placeholder: State<LocalizableString>): LocalizableString = placeholder.value

private fun verifiedTextFieldAutoFocus(autoFocus: State<Boolean>): Boolean = autoFocus.value

private fun verifiedTextFieldTextType(textType: State<TextType>): TextType = textType.value

private fun sectionExpanded(expandedValue: State<Boolean>): Boolean = expandedValue.value

private fun sectionContent(content: State<List<UiField>>): List<UiField> = content.value

private fun sectionTitle(title: State<String>): String = title.value

private fun richDropdownFieldLabel(label: State<LocalizableString>): LocalizableString = label.value

/**
 * Generic in T, so the selected value keeps the element type of the values read by
 * richDropdownFieldValues without a cast.
 */
private fun <T> richDropdownFieldSelectedValue(selectedValue: State<T>): T = selectedValue.value

private fun <T> richDropdownFieldValues(values: State<List<RichComboBoxField.Value<T>>>): List<RichComboBoxField.Value<T>> =
    values.value

/**
 * This search label is a plain String, unlike the V2 variant, which yields a LocalizableString
 * that still needs localizing.
 */
private fun richDropdownFieldSearchLabel(searchLabel: State<String>): String = searchLabel.value

private fun richDropdownFieldV2Label(label: State<LocalizableString>): LocalizableString = label.value

private fun <T> richDropdownFieldV2SelectedValue(selectedValue: State<T>): T = selectedValue.value

private fun <T> richDropdownFieldV2Values(values: State<List<RichComboBoxFieldV2.Value<T>>>): List<RichComboBoxFieldV2.Value<T>> =
    values.value

private fun richDropdownFieldV2SearchLabel(searchLabel: State<LocalizableString>): LocalizableString =
    searchLabel.value

private fun autocompleteInputFieldLabel(label: State<LocalizableString>): LocalizableString = label.value

private fun autocompleteInputFieldTextSelection(textSelection: MutableState<TextRange>): TextRange =
    textSelection.value

/**
 * Stores a range of start and end offsets; for example, TextRange(2, 5) covers the characters at
 * indices 2 to 4.
 */
private fun setAutocompleteInputFieldTextSelection(textSelection: MutableState<TextRange>, selection: TextRange) {
    textSelection.value = selection
}

private fun autocompleteInputFieldTextComposition(textComposition: MutableState<TextRange?>): TextRange? =
    textComposition.value

/**
 * Null clears the stored composition range, and any TextRange replaces it.
 */
private fun setAutocompleteInputFieldTextComposition(textComposition: MutableState<TextRange?>, range: TextRange?) {
    textComposition.value = range
}

private fun autocompleteInputFieldText(textFieldValue: MutableState<String>): String = textFieldValue.value

/**
 * Only the String is stored here; the selection and composition live in separate states and are
 * not adjusted by this write.
 */
private fun setAutocompleteInputFieldText(textFieldValue: MutableState<String>, value: String) {
    textFieldValue.value = value
}

private fun autocompleteInputFieldFieldContent(fieldContent: State<String>): String = fieldContent.value

private fun autocompleteInputFieldWeight(weightState: State<Float?>): Float? = weightState.value

private fun autocompleteInputFieldValues(values: State<List<AutocompleteTextField.AutocompleteItem>>): List<AutocompleteTextField.AutocompleteItem> =
    values.value

private fun autocompleteInputFieldModifiers(modifiers: State<List<FieldModifier>>): List<FieldModifier> =
    modifiers.value

private fun checkboxFieldLabel(label: State<LocalizableString>): LocalizableString = label.value

private fun checkboxFieldChecked(checked: State<Boolean>): Boolean = checked.value

private fun dropdownFieldLabel(label: State<ComboBoxField.Label>): ComboBoxField.Label = label.value

private fun <T> dropdownFieldValue(value: State<T>): T = value.value

private fun <T> dropdownFieldOptions(options: State<List<ComboBoxField.LabelledValue<T>>>): List<ComboBoxField.LabelledValue<T>> =
    options.value

private fun dropdownFieldModifiers(modifiers: State<List<FieldModifier>>): List<FieldModifier> = modifiers.value

private fun dropdownFieldFilterOptions(filter: State<ComboBoxField.FilterOptions>): ComboBoxField.FilterOptions =
    filter.value

private fun dropdownFieldMaxDropdownHeight(maxDropdownHeight: MutableState<Dp>): Dp = maxDropdownHeight.value

/**
 * Stores the Dp height exactly as given, with no clamping applied here.
 */
private fun setDropdownFieldMaxDropdownHeight(maxDropdownHeight: MutableState<Dp>, value: Dp) {
    maxDropdownHeight.value = value
}

private fun dropdownFieldFilter(filter: MutableState<TextFieldValue>): TextFieldValue = filter.value

/**
 * The filter is a full TextFieldValue, so the cursor and selection in the filter input are kept
 * along with its text.
 */
private fun setDropdownFieldFilter(filter: MutableState<TextFieldValue>, value: TextFieldValue) {
    filter.value = value
}

/**
 * Returns null when no message is stored; a non-null LocalizableString still has to be localized
 * before it is shown.
 */
private fun validationErrorMessage(errorMessage: State<LocalizableString?>): LocalizableString? = errorMessage.value
