package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.ui.actions.ActionDelimiter
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * An action as the views show it: a menu entry, a form button or a separator.
 */
class ActionModel(
    val text: String,
    val enabled: Boolean = true,
    val readOnly: Boolean = false,
    val dangerous: Boolean = false,
    val delimiter: Boolean = false,
    val toggle: MutableStateFlow<Boolean>? = null,
    val shouldClosePage: Boolean = false,
    /** The action repeats what choosing its parent (such as an environment's card) does. */
    val parentDuplicate: Boolean = false,
    private val action: () -> Boolean = { true },
) {
    /** Runs the action; false when it did not run (it refused to validate). */
    fun run(): Boolean = action()

    companion object {
        fun fromActionDescription(description: ActionDescription, i18n: I18n): ActionModel = ActionModel(
            text = description.label.localize(i18n),
            enabled = description.isEnabled,
            dangerous = description.isDangerous,
            delimiter = description is ActionDelimiter,
            parentDuplicate = description.isParentDuplicate,
            action = {
                if (description is RunnableActionDescription && description.validate()) {
                    description.run()
                    true
                } else false
            },
        )
    }
}
