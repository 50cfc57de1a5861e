/*
 * Implements the UiComponents factory with Compose-backed components: icons built from an image
 * key or an image resource, and comboboxes. Each call returns a new component, and the factory
 * keeps no state.
 */
package com.jetbrains.toolbox.ui.components.gateway.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.IconComponent
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.ui.images.uiImage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@OptIn(ExperimentalUiComponentsApi::class)
internal class ComposableUiComponents : UiComponents {

  /**
   * Both icon overloads convert their argument with uiImage and wrap the result in the same icon
   * component.
   */
  override fun icon(icon: ImageKey): IconComponent {
    return ComposableIconComponent(icon.uiImage)
  }

  override fun icon(icon: ImageResource): IconComponent {
    return ComposableIconComponent(icon.uiImage)
  }

  override fun <T : Any> combobox(
    selectedItemIcon: IconComponent?,
    labelText: LocalizableString,
    values: StateFlow<List<ComboBoxField.LabelledValue<T>>>,
    selectedValue: MutableStateFlow<T?>,
    filterOptions: ComboBoxField.FilterOptions?,
    fieldModifiers: List<FieldModifier>
  ): UiField {
    // The arguments, including the caller's mutable selectedValue flow, are passed on unchanged to
    // the combobox component.
    return ComposableComboboxComponent<T>(selectedItemIcon, labelText, values, selectedValue, filterOptions, fieldModifiers)
  }
}
