/*
 * Handles key-down events for an inline editable text field. Enter leaves edit mode and commits
 * the edited text, and Escape leaves edit mode and restores the original text. The result tells
 * the caller whether the event was consumed.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.text.input.TextFieldValue

class EditableViewKeyHandler(
    private val text: String,
    private val onChange: (text: String) -> Unit,
    private val isEditMode: MutableState<Boolean>,
    private val editableValue: MutableState<TextFieldValue>,
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type == KeyEventType.KeyDown) {
            when (keyEvent.key) {
                Key.Enter -> {
                    isEditMode.value = false
                    // An empty entry is not committed; the field is reset to the original text
                    // instead.
                    if (editableValue.value.text.isEmpty()) {
                        editableValue.value = TextFieldValue(text)
                    } else if (editableValue.value.text != text) {
                        onChange(editableValue.value.text)
                    }
                    return true
                }

                Key.Escape -> {
                    isEditMode.value = false
                    editableValue.value = TextFieldValue(text)
                    return true
                }
            }
        }

        // Key-up events and all other keys are left unconsumed for other handlers.
        return false
    }
}
