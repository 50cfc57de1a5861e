package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A field of a plugin's form page. */
interface UiField {
    val visibility: StateFlow<Boolean>
    val modifiers: StateFlow<List<FieldModifier>>
}

/** A field whose visibility and modifiers the plugin changes. */
interface MutableUiField : UiField {
    override val visibility: MutableStateFlow<Boolean>
    override val modifiers: MutableStateFlow<List<FieldModifier>>
}

/** How a field is shown beside its content. */
sealed interface FieldModifier {
    data object Disabled : FieldModifier
    class Error(val message: String) : FieldModifier
    class LocalizableError(val error: LocalizableString) : FieldModifier {
        val message: LocalizableString get() = error
    }
    class MaxMenuWidth(val width: Float) : FieldModifier
}

/** The outcome of a field's validator. */
sealed class ValidationResult(val valid: Boolean, val errorMessage: LocalizableString?) {
    data object Valid : ValidationResult(true, null)
    class Invalid(error: LocalizableString) : ValidationResult(false, error)
}

/** Runs the field's validator on its content; valid when it has none. */
fun TextField.validate(): ValidationResult = validatorState.value?.invoke(contentState.value) ?: ValidationResult.Valid

/** Runs the field's validator on its content; valid when it has none. */
fun AutocompleteTextField.validate(): ValidationResult = validatorState.value?.invoke(contentState.value) ?: ValidationResult.Valid

/** A field that carries a validator of its content. */
interface ValidatableField : UiField {
    val validatorState: StateFlow<((String) -> ValidationResult)?>
}

internal open class MutableUiFieldImpl(modifiers: List<FieldModifier> = emptyList()) : MutableUiField {
    override val visibility = MutableStateFlow(true)
    override val modifiers = MutableStateFlow(modifiers)
}
