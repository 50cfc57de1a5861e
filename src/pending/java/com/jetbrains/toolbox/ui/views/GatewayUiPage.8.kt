package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldV2
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.gateway.SearchComboboxItem
import com.jetbrains.toolbox.ui.components.gateway.SearchCombobox

// Draws a rich combobox field as a full-width search combobox.
    @Composable
    private fun <T> RichDropdownFieldV2(field: RichComboBoxFieldV2<T>) {
        val i18n = LocalI18n.current
        // Each collected state recomposes this field when it changes, so writing
        // selectedValueState from the callback redraws the combobox with the new choice.
        val label by field.labelState.collectAsState()
        val selectedValue by field.selectedValueState.collectAsState()
        val values by field.valuesState.collectAsState()
        val searchLabel by field.searchLabelState.collectAsState()

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row (
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                            ) {
                // A null selection is shown as an empty string.
                SearchCombobox(
                    label = label.localize(i18n),
                    selectedValue = (selectedValue?.toString() ?: ""), // fixme do we need selected value label here?
                    items = values.map {
                        // Items carry the value's string form, and a null value stays null; the
                        // selection callback maps back by comparing these strings, so values whose
                        // strings are equal resolve to the first such entry.
                        SearchComboboxItem(it.label.localize(i18n), it.value?.toString(), it.content)
                    },
                    searchLabel = searchLabel.localize(i18n)
                ) {
                    // Picks the value whose string form matches the chosen item
                    values.firstOrNull { value -> value.value?.toString() == it }?.let { chosen ->
                        field.selectedValueState.value = chosen.value
                    }
                }
            }
        }
    }
