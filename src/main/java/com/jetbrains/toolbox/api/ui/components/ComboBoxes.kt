package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A drop-down list of values. */
@Deprecated("Use RichComboBoxFieldV2")
interface ComboBoxField<T> : UiField {
    val labelState: StateFlow<Label>
    val selectedValueState: MutableStateFlow<T>
    val valuesState: StateFlow<List<LabelledValue<T>>>
    val filterState: StateFlow<FilterOptions?>

    /** The field's label, with an optional icon. */
    class Label(val text: LocalizableString, val icon: SvgIcon? = null)

    /** A value and how it is shown. */
    data class LabelledValue<out T>(val value: T, val label: LocalizableString)

    /** Whether the list can be searched, and the hint of its search box. */
    class FilterOptions(val placeholder: LocalizableString? = null)
}

/** A drop-down list whose values carry more than one line of text. */
interface RichComboBoxField<T> : UiField {
    val labelState: StateFlow<LocalizableString>
    val selectedValueState: StateFlow<T>
    val valuesState: StateFlow<List<LabelledValue<T>>>
    val searchLabelState: StateFlow<LocalizableString?>
    fun onNewValue(value: T)

    data class LabelledValue<out T>(val value: T, val label: LocalizableString, val description: LocalizableString? = null)
}

/** A searchable drop-down list whose values are shown as rows of fields. */
interface RichComboBoxFieldV2<T> : UiField {
    val labelState: StateFlow<LocalizableString>
    val selectedValueState: MutableStateFlow<T>
    val valuesState: StateFlow<List<LabelledValue<T>>>
    val searchLabelState: StateFlow<LocalizableString?>

    data class LabelledValue<out T>(val value: T, val label: LocalizableString, val content: List<RowGroup> = emptyList())
}

/** An icon as a field. */
interface IconComponent : UiField

/** An icon as a field, given as SVG. */
interface IconField : UiField {
    val iconState: StateFlow<SvgIcon>
}

/** Makes fields that the program draws itself. */
interface UiComponents {
    fun icon(icon: com.jetbrains.toolbox.platform.image.ImageKey): IconComponent
    fun icon(icon: com.jetbrains.toolbox.platform.image.ImageResource): IconComponent
    fun <T : Any> combobox(
        selectedItemIcon: IconComponent?,
        labelText: LocalizableString,
        values: StateFlow<List<ComboBoxField.LabelledValue<T>>>,
        selectedValue: MutableStateFlow<T?>,
        filterOptions: ComboBoxField.FilterOptions? = null,
        fieldModifiers: List<FieldModifier> = emptyList(),
    ): UiField
}
