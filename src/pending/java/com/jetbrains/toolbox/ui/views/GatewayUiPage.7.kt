package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.ui.components.RichComboBoxField
import com.jetbrains.toolbox.api.ui.components.SectionField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.gateway.SearchCombobox
import com.jetbrains.toolbox.ui.components.gateway.SearchComboboxItem
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.crystal.layout.CollapsibleColumn

/**
 * Collapsible section whose title, expanded flag and body all follow the flows exposed by the
 * field.
 */
@Composable
private fun Section(
    field: SectionField,
) {
    val expandedValueState = field.expandedState.collectAsState()
    val contentState = field.contentState.collectAsState()
    val titleState = field.titleState.collectAsState()

    val expanded by expandedValueState
    val title by titleState
    CollapsibleColumn(
        header = {
            Text(title)
        },
        title = title,
        modifier = Modifier.offset(x = (-1).unit),
        expanded = expanded,
        onExpandedChange = remember(field, expandedValueState) { { field.expandedState.value = !expanded } },
        headerContentPadding = PaddingValues(1.unit, 1.unit),
        color = LocalContentColor.current,
        arrowModifier = Modifier.offset(x = 1.unit),
        content = {
            val content by contentState
            content()
        },
    )
}

@Deprecated(
    message = "Use RichDropdownFieldV2",
    level = DeprecationLevel.WARNING,
)
@ApiStatus.ScheduledForRemoval(inVersion = "2.7")
@Composable
private fun <T> RichDropdownField(field: RichComboBoxField<T>) {
    val i18n = localI18n.current
    val labelState = field.labelState.collectAsState()
    val selectedValueState = field.selectedValueState.collectAsState()
    val valuesState = field.valuesState.collectAsState()
    val searchLabelState = field.searchLabelState.collectAsState()

    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            val label by labelState
            val selectedValue by selectedValueState
            val values by valuesState
            val searchLabel by searchLabelState
            SearchCombobox(
                label = label.localize(i18n),
                value = selectedValue?.toString() ?: "",
                items = values.map {
                    SearchComboboxItem(
                        title = it.label.localize(i18n),
                        key = it.value?.toString(),
                        content = it.content,
                    )
                },
                searchLabel = searchLabel,
                select = remember(field, valuesState) {
                    { key: String ->
                        val value = valuesState.value.firstOrNull { value -> value.value?.toString() == key }
                        if (value != null) {
                            field.onNewValue(value.value)
                        }
                    }
                },
            )
        }
    }
}
