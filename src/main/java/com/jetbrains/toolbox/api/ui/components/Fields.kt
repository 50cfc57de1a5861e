/*
 * Defines the form fields a plugin puts on a UiPage, each as an interface of state flows plus a
 * factory function of the same name. Every factory returns an anonymous object built on
 * MutableUiFieldImpl, which supplies a visibility flow starting at true and a modifiers flow; each
 * other argument becomes the starting value of its own MutableStateFlow. The interfaces type most
 * flows as read-only StateFlow, while the values a user edits (text, checked state, selection,
 * expansion) are typed MutableStateFlow, so any holder of the field may set and read them. The
 * Mutable variants retype further flows as mutable for plugins that change them after creation.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What a text field accepts. */
enum class TextType { General, Integer, Float, Password }

/** How a label's text is drawn. */
enum class LabelStyleType { Normal, Bold, Italic, Secondary }

/** A one-line text input. */
interface TextField : ValidatableField {
    val labelState: StateFlow<LocalizableString>
    /**
     * Holds the current text; the validate() extension passes its value to the validator.
     */
    val contentState: MutableStateFlow<String>
    val weightState: StateFlow<Float>
    val placeholderState: StateFlow<LocalizableString?>
    val autoFocusState: StateFlow<Boolean>
    val textTypeState: StateFlow<TextType>
}

/**
 * Only modifiers go to MutableUiFieldImpl; the others each seed one flow, e.g. TextField(label,
 * type = TextType.Password) starts with empty content, weight 1.0 and no validator.
 */
fun TextField(
    label: LocalizableString,
    value: String = "",
    type: TextType = TextType.General,
    placeholder: LocalizableString? = null,
    weight: Float = 1.0f,
    autoFocus: Boolean = false,
    modifiers: List<FieldModifier> = emptyList(),
    validator: ((String) -> ValidationResult)? = null,
): TextField = object : MutableUiFieldImpl(modifiers), TextField {
    override val labelState = MutableStateFlow(label)
    override val contentState = MutableStateFlow(value)
    override val weightState = MutableStateFlow(weight)
    override val placeholderState = MutableStateFlow(placeholder)
    override val autoFocusState = MutableStateFlow(autoFocus)
    override val textTypeState = MutableStateFlow(type)
    // A null validator here makes validate() return ValidationResult.Valid for any content.
    override val validatorState = MutableStateFlow(validator)
}

/** A text input with a list of suggestions. */
interface AutocompleteTextField : ValidatableField {
    val labelState: StateFlow<LocalizableString>
    val contentState: MutableStateFlow<String>
    val weightState: StateFlow<Float>
    val valuesState: StateFlow<List<AutocompleteItem>>

    /** An entry of the suggestion list. */
    sealed interface AutocompleteItem

    /** A heading of suggestions from one source. */
    data class ItemGroup(val name: LocalizableString, val id: String?)

    /** A suggestion; [onDelete] lets the user remove it. */
    data class ValueItem(val value: String, val itemGroup: ItemGroup? = null, val onDelete: (() -> Unit)? = null) : AutocompleteItem

    /** A line between groups of suggestions. */
    data class Delimiter(val itemGroup: ItemGroup?) : AutocompleteItem
}

/**
 * Retypes contentState as mutable (already so in the parent) and adds autocompleteItems, the
 * writable list of suggestions.
 */
interface AutocompleteTextFieldMutable : AutocompleteTextField, MutableUiField {
    override val contentState: MutableStateFlow<String>
    val autocompleteItems: MutableStateFlow<List<AutocompleteTextField.AutocompleteItem>>
}

/**
 * The tip becomes labelState and width becomes weightState; items seeds the suggestion list.
 */
fun AutocompleteTextField(
    tip: LocalizableString,
    initialContentState: String = "",
    modifiers: List<FieldModifier> = emptyList(),
    width: Float = 1.0f,
    items: List<AutocompleteTextField.AutocompleteItem> = emptyList(),
    validator: ((String) -> ValidationResult)? = null,
): AutocompleteTextFieldMutable = object : MutableUiFieldImpl(modifiers), AutocompleteTextFieldMutable {
    override val labelState = MutableStateFlow(tip)
    override val contentState = MutableStateFlow(initialContentState)
    override val weightState = MutableStateFlow(width)
    override val autocompleteItems = MutableStateFlow(items)
    // A getter over autocompleteItems, so both names read the same flow: after
    // autocompleteItems.value = listOf(ValueItem("a")), valuesState.value is that list too.
    override val valuesState: StateFlow<List<AutocompleteTextField.AutocompleteItem>> get() = autocompleteItems
    override val validatorState = MutableStateFlow(validator)
}

/** A check box with a label. */
interface CheckboxField : UiField {
    val textState: StateFlow<LocalizableString>
    val checkedState: MutableStateFlow<Boolean>
}

/**
 * Takes no modifiers, so the field starts visible with an empty modifier list.
 */
fun CheckboxField(checked: Boolean, label: LocalizableString): CheckboxField = object : MutableUiFieldImpl(), CheckboxField {
    override val textState = MutableStateFlow(label)
    override val checkedState = MutableStateFlow(checked)
}

/** A text. */
interface LabelField : UiField {
    val textState: StateFlow<LocalizableString>
    val labelStyleState: StateFlow<LabelStyleType>
}

/**
 * The style defaults to LabelStyleType.Normal; both flows are typed read-only in LabelField.
 */
fun LabelField(text: LocalizableString, style: LabelStyleType = LabelStyleType.Normal): LabelField =
    object : MutableUiFieldImpl(), LabelField {
        override val textState = MutableStateFlow(text)
        override val labelStyleState = MutableStateFlow(style)
    }

/** A link to an address. */
interface LinkField : UiField {
    val textState: StateFlow<LocalizableString>
    val urlState: StateFlow<String>
}

/**
 * The url is stored as given, with no check of its form.
 */
fun LinkField(text: LocalizableString, url: String): LinkField = object : MutableUiFieldImpl(), LinkField {
    override val textState = MutableStateFlow(text)
    override val urlState = MutableStateFlow(url)
}

/** A link that runs an action. */
interface ActionLinkField : UiField {
    val actionState: StateFlow<RunnableActionDescription>
}

interface ActionLinkFieldMutable : ActionLinkField, MutableUiField {
    override val actionState: MutableStateFlow<RunnableActionDescription>
}

/**
 * Typed as ActionLinkFieldMutable, so the plugin can later swap the action by setting
 * actionState.value.
 */
fun ActionLinkField(action: RunnableActionDescription): ActionLinkFieldMutable =
    object : MutableUiFieldImpl(), ActionLinkFieldMutable {
        override val actionState = MutableStateFlow(action)
    }

/** A text followed by a link that runs an action. */
interface CallToActionField : UiField {
    val textState: StateFlow<LocalizableString>
    val actionState: StateFlow<RunnableActionDescription>
}

interface CallToActionFieldMutable : CallToActionField, MutableUiField {
    override val textState: MutableStateFlow<LocalizableString>
    override val actionState: MutableStateFlow<RunnableActionDescription>
}

/**
 * The label seeds textState; both text and action can be replaced afterwards through the Mutable
 * interface.
 */
fun CallToActionField(label: LocalizableString, action: RunnableActionDescription): CallToActionFieldMutable =
    object : MutableUiFieldImpl(), CallToActionFieldMutable {
        override val textState = MutableStateFlow(label)
        override val actionState = MutableStateFlow(action)
    }

/** An error text under a form. */
interface ValidationErrorField : UiField {
    val textState: StateFlow<LocalizableString>
}

interface ValidationErrorFieldMutable : ValidationErrorField, MutableUiField {
    override val textState: MutableStateFlow<LocalizableString>
}

/**
 * Returned as the mutable variant so the shown error text can be changed without a new field.
 */
fun ValidationErrorField(error: LocalizableString): ValidationErrorFieldMutable =
    object : MutableUiFieldImpl(), ValidationErrorFieldMutable {
        override val textState = MutableStateFlow(error)
    }

/** Radio buttons; one of [labelsState] is chosen. */
interface RadioButtonGroupField : UiField {
    val labelsState: StateFlow<List<LocalizableString>>
    /**
     * An index into labelsState; the factory's default of 0 picks the first label.
     */
    val selectedIndexState: MutableStateFlow<Int>
}

fun RadioButtonGroupField(labels: List<LocalizableString>, selectedIndex: Int = 0): RadioButtonGroupField =
    object : MutableUiFieldImpl(), RadioButtonGroupField {
        override val labelsState = MutableStateFlow(labels)
        override val selectedIndexState = MutableStateFlow(selectedIndex)
    }

/** The signed-in account, with a way to sign out. */
interface AccountDropdownField : UiField {
    val labelState: StateFlow<LocalizableString>
    /**
     * Holds the sign-out callback itself as the flow's value.
     */
    val onLogOutRequestState: StateFlow<() -> Unit>
}

fun AccountDropdownField(label: LocalizableString, onLogOutRequest: () -> Unit): AccountDropdownField =
    object : MutableUiFieldImpl(), AccountDropdownField {
        override val labelState = MutableStateFlow(label)
        override val onLogOutRequestState = MutableStateFlow(onLogOutRequest)
    }

/** A group of fields that can be folded away. */
interface SectionField : UiField {
    val titleState: StateFlow<LocalizableString>
    val contentState: StateFlow<List<UiField>>
    /**
     * Mutable, so folding can be set through the flow; SectionField starts it at true unless told
     * otherwise.
     */
    val expandedState: MutableStateFlow<Boolean>
}

fun SectionField(title: LocalizableString, content: List<UiField>, expanded: Boolean = true): SectionField =
    object : MutableUiFieldImpl(), SectionField {
        override val titleState = MutableStateFlow(title)
        override val contentState = MutableStateFlow(content)
        override val expandedState = MutableStateFlow(expanded)
    }

/** Fields laid out side by side. */
class RowGroup(val fields: Array<RowField>) : UiField {
    /**
     * RowGroup does not extend MutableUiFieldImpl, so it declares its own flows with the same
     * starting values: visible, no modifiers.
     */
    override val visibility: MutableStateFlow<Boolean> = MutableStateFlow(true)
    override val modifiers: MutableStateFlow<List<FieldModifier>> = MutableStateFlow(emptyList())
    /**
     * Copies the array into a new list on each read; a list already handed out does not see later
     * writes to the array.
     */
    val rowFields: List<RowField> get() = fields.toList()

    /** A field of the row; a positive weight shares the row's free space. */
    class RowField(val field: UiField, val settings: RowFieldSettings = RowFieldSettings())

    /**
     * The default weight 0.0 gives the field no share of the row's free space.
     */
    class RowFieldSettings(val weight: Float = 0.0f)
}
