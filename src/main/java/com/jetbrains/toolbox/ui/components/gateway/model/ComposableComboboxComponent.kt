/*
 * Draws a combobox field of a plugin form and keeps the pick in sync with its flows. `render`
 * collects the list of labelled values and the selected value as Compose state. It shows the
 * localized label above a row holding the optional icon and a `Select`. Picking an entry writes it
 * back into `selectedValue`. That flow then recomposes the field, so the shown selection always
 * follows the flow.
 */
package com.jetbrains.toolbox.ui.components.gateway.model

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.IconComponent
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.localI18n
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

/**
 * A plugin's drop-down field drawn by the program: its label, then the list of [values]; a pick is
 * written to [selectedValue].
 */
@OptIn(ExperimentalUiComponentsApi::class)
internal class ComposableComboboxComponent<T : Any>(
  private val selectedItemIcon: IconComponent?,
  private val labelText: LocalizableString,
  private val values: StateFlow<List<ComboBoxField.LabelledValue<T>>>,
  private val selectedValue: MutableStateFlow<T?>,
  private val filterOptions: ComboBoxField.FilterOptions?,
  fieldModifiers: List<FieldModifier>,
) : BaseComposableUiComponent() {
  /**
   * Wraps the list given to the constructor in a flow, so it reads like the other components'
   * modifier flows.
   */
  override val modifiers: StateFlow<List<FieldModifier>> = MutableStateFlow(fieldModifiers)

  @Composable
  override fun render(modifier: Modifier) {
    // Read during composition, so a language change recomposes with the new labels.
    val i18n = localI18n.current
    val items by values.collectAsState()
    // Null while nothing is picked; it is passed to `Select` unchanged.
    val selected by selectedValue.collectAsState()
    SpacedColumn(0.5.unit, modifier) {
      Text(labelText.localize(i18n))
      SpacedRow(1.unit) {
        (selectedItemIcon as? ComposableUiComponent)?.render(Modifier)
        // Each value's label is localized on every recomposition. `onChange` only writes the flow;
        // the selection shown comes back through `selected`.
        Select(
          items.map { SelectItem(it.label.localize(i18n), it.value) },
          selected,
          Modifier.fillMaxWidth(),
          onChange = { selectedValue.value = it },
        )
      }
    }
  }
}
