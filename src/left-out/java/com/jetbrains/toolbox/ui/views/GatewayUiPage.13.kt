/*
 * Compose functions that draw a labelled dropdown with an optional search row, plus the text shown
 * for validation errors. The caller owns the mutable states for the filter text, the expanded flag
 * and the maximum dropdown height, and dropdownFieldContent passes them into one Select. The
 * search input writes what the user types into the filter state, and each item's content reads
 * that same state. Two wrappers show an error message: one hands it to ValidationError, the other
 * draws it as plain Text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.layout.HSpacer

// Dropdown filter content, dropdown body and validation error texts of the gateway UI page.
@Composable
private fun dropdownFieldFilterContent(
    filterOptions: ComboBoxField.FilterOptions,
    focusRequester: FocusRequester,
    filter: MutableState<TextFieldValue>
) {
    // The search row fills the dropdown's width and centres the icon, spacer and input on one
    // vertical line.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 1.5.unit, vertical = 1.unit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(GenericImageKeys.search)
        HSpacer(1.unit)
        // The input is fully controlled: it shows filter.value and writes each edit back to the
        // shared state, so text and cursor position survive recomposition.
        Input(
            value = filter.value,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
            onValueChange = {
                filter.value = it
            },
            placeholder = filterOptions.placeholder
        )

        // Focus the filter input once it is shown
        LaunchedEffect(Unit) {
            // LaunchedEffect keyed on Unit runs only when this row enters composition, not on
            // every keystroke. It runs after the focusRequester modifier above is attached, so the
            // request has a target.
            focusRequester.requestFocus()
        }
    }
}

@Composable
private fun dropdownFieldContent(
    labelText: LocalizableString,
    filteredItems: List<ComboBoxField.LabelledValue>,
    windowInfo: WindowInfo,
    density: Density,
    fieldModifiers: List<FieldModifier>,
    filterOptions: ComboBoxField.FilterOptions?,
    value: Any?,
    expanded: MutableState<Boolean>,
    setValue: (Any?) -> Unit,
    i18n: I18n,
    enabled: Boolean,
    errorState: FieldModifier,
    filter: MutableState<TextFieldValue>,
    selectedItemIcon: @Composable (isSelected: Boolean) -> Unit,
    maxDropdownHeight: MutableState<Dp>,
    focusRequester: FocusRequester
) {
    val localI18n = LocalI18n.current
    Label(
        text = labelText.localize(localI18n),
        modifier = Modifier.padding(vertical = 0.5.unit)
    )
    // Items are built from filteredItems as given, so this function does no filtering itself; the
    // collapsed look of each item comes from dropdownFieldItemContent, which also gets the filter
    // and the selected flag.
    Select(
        items = filteredItems.map { opt ->
            SelectItem(
                value = opt.value,
                label = opt.label.localize(i18n),
                isCollapsed = { selected ->
                    dropdownFieldItemContent(
                        enabled,
                        errorState,
                        i18n,
                        opt,
                        value,
                        filter,
                        selectedItemIcon,
                        selected
                    )
                }
            )
        },
        selectedValue = value,
        modifier = Modifier
            .heightIn(min = 3.unit, max = 18.unit)
            .onGloballyPositioned(remember(windowInfo, density) {
                { dropdownFieldOnPlaced(windowInfo, density, maxDropdownHeight, it) }
            }),
        maxHeight = maxDropdownHeight.value,
        isExpanded = expanded,
        enabled = fieldModifiers.filterIsInstance<FieldModifier.Disabled>().isEmpty(),
        filterContent = filterOptions?.let {
            @Composable {
                dropdownFieldFilterContent(
                    filterOptions,
                    focusRequester,
                    filter
                )
            }
        },
        onClick = setValue
    )
}

@Composable
private fun validationErrorFadeContent(
    errorMessage: String,
    modifier: Modifier,
    scope: AnimatedVisibilityScope
) {
    // The animation scope is accepted but not used here; the message and modifier go straight to
    // ValidationError.
    ValidationError(errorMessage, modifier)
}

@Composable
private fun validationErrorText(errorMessage: String, modifier: Modifier) {
    Text(
        errorMessage,
        modifier = modifier
    )
}
