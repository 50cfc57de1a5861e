/*
 * Keeps the editable value of one requested field in Compose state, with a validator held back
 * until enableValidating is called.
 */
package com.jetbrains.toolbox.ai.chat.ui.widgets

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestedField

internal class RequestedFieldControlDescriptor<T : InteractiveRequestedField, V>(val field: T, defaultValue: V, private val validator: (V) -> String? = { null }) {
    val valueState: MutableState<V> = mutableStateOf(defaultValue)
    val validatorState: MutableState<((V) -> String?)?> = mutableStateOf(null)

    fun enableValidating() {
        validatorState.value = validator
    }

    // Returns null before enableValidating, else the validator's message for the current value.
    fun validate(): String? = validatorState.value?.invoke(valueState.value)
}
