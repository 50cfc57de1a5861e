package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.ActionLinkField
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.api.ui.components.CheckboxField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RadioButtonGroupField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldV2
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.api.ui.components.SectionField
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.gateway.model.ComposableUiComponent
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.tinylog.kotlin.Logger

@Composable
private fun GatewayUiFormFieldBody(field: UiField) {
    // Every label in this form is localized with the i18n read here.
    val i18n = localI18n.current
    // The ComposableUiComponent branch comes first, so a field that also matches a later type
    // renders itself. Unknown types are only logged and render nothing.
    when (field) {
        is ComposableUiComponent -> field.render(Modifier)
        is TextField -> VerifiedTextField(field)
        is AutocompleteTextField -> AutocompleteInputField(field)
        is CheckboxField -> CheckboxField(field)
        is ComboBoxField -> DropdownField(field)
        is LabelField -> GwLabel(field) {}
        is LinkField -> GwLink(field) {}
        is ActionLinkField -> {
            // Collecting the action as state makes the label and click handler follow the field's
            // current action.
            val action by field.actionState.collectAsState()
            val label = action.label.localize(i18n)
            Link(label, onClick = { action.run() })
        }
        is RadioButtonGroupField -> {
            val labels by field.labelsState.collectAsState()
            val selectedIndex by field.selectedIndexState.collectAsState()

            // Each item's index is its position in labels, so the selected index stored by the
            // field maps to the same label. Labels longer than two lines end in an ellipsis.
            val items = labels.mapIndexed { index, string ->
                RadioItem(
                    index = index,
                    content = {
                        Text(
                            string.localize(i18n),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                )
            }

            // Writing the selected index back into the field's own state makes the collected value
            // above change, which moves the visible selection.
            RadioButtonGroup(items, selectedIndex, onSelect = { field.selectedIndexState.value = it })
        }
        is CallToActionField -> CallToAction(field)
        is RowGroup -> RowGroup(field.fields)
        is AccountDropdownField -> {
            val label by field.labelState.collectAsState()
            val logOut by field.onLogOutRequestState.collectAsState()
            AccountDropdown(label.localize(i18n), { logOut.invoke() })
        }
        is ValidationErrorField -> ValidationError(field)
        is RichComboBoxField<*> -> RichDropdownField(field)
        is RichComboBoxFieldV2<*> -> RichDropdownFieldV2(field)
        is SectionField -> Section(field)
        else -> Logger.error("Unknown form field: $field")
    }
}
