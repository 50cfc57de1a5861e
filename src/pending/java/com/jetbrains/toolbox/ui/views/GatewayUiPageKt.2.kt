package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.CheckboxField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Checkbox

@Composable
private fun CheckboxField(
    field: CheckboxField,
) {
    val label by field.textState.collectAsState()
    val checked by field.checkedState.collectAsState()

    // The callback is remembered per field, so recompositions reuse one lambda; it writes
    // checkedState, and the box shows the change only through the collection above.
    Checkbox(
        label.localize(LocalI18n.current),
        checked,
        onCheckedChange = remember(field) { { newValue: Boolean -> field.checkedState.value = newValue } },
    )
}

@Composable
@Deprecated("Deprecated together with `ComboBoxField`")
private fun <T> DropdownField(
    field: ComboBoxField<T>,
) {
    val label by field.labelState.collectAsState()
    val value by field.selectedValueState.collectAsState()
    val options by field.valuesState.collectAsState()
    val modifiers by field.modifiers.collectAsState()
    val filter by field.filterState.collectAsState()

    // The icon slot is only provided when the label carries an icon.
    val labelIcon: (@Composable (Modifier) -> Unit)? = label.icon?.let { svgIcon ->
        @Composable { iconModifier: Modifier -> Icon(svgIcon, iconModifier) }
    }

    // Resolves to a DropdownField overload with unpacked arguments, not recursion; the selection
    // callback is remembered per field as well.
    DropdownField(
        label.text,
        labelIcon,
        options,
        filter,
        modifiers,
        value,
        remember(field) { { newValue: T -> field.selectedValueState.value = newValue } },
    )
}
