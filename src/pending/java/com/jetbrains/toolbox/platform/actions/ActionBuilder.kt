package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.actions.context.DataKey

class ActionBuilder internal constructor(
    private val id: ActionId,
    private val defaultPresentation: ActionPresentation,
    private val shortcut: MenuShortcut?,
) {
    private var presenterBlock: (PresenterScope.() -> Unit)? = null
    private val requirements: MutableSet<DataKey<*>> = mutableSetOf()
    private val optionals: MutableSet<DataKey<*>> = mutableSetOf()

    /**
     * Only the last block is kept. build() fails unless this was called at least once.
     */
    fun dynamic(block: PresenterScope.() -> Unit) {
        presenterBlock = block
    }

    /**
     * Registering the key makes Action.present hide the action whenever the context lacks it.
     */
    fun <T : Any> required(key: DataKey<T>): Requirement<T> {
        requirements.add(key)
        return Requirement.Required(key)
    }


    internal fun build(): Action {
        val presenterBlock = checkNotNull(presenterBlock) {
            "Action must have either callback {} or dynamic {}"
        }
        return Action(
            id = id,
            requirements = requirements.toSet(),
            optionals = optionals.toSet(),
            defaultPresentation = defaultPresentation,
            shortcut = shortcut,
            presenter = presenter@{ context ->
                val presenterScope = PresenterScope(defaultPresentation, context).apply(presenterBlock)
                // Hidden overrides everything else, including a set callback.
                if (presenterScope.hidden) return@presenter ActionPerform.Hidden
                val callback = presenterScope.callback
                // The action is enabled only with both a callback and the enabled flag. The result
                // replaces the scope's own enabled value.
                val actionEnabled = callback != null && presenterScope.enabled
                val presentation = presenterScope.presentation.copy(enabled = actionEnabled)
                if (actionEnabled) {
                    ActionPerform.Enabled(presentation, callback)
                } else {
                    ActionPerform.Disabled(presentation)
                }
            }
        )
    }
}

fun buildAction(
    id: ActionId,
    name: LocalizableString,
    shortcut: MenuShortcut? = null,
    block: ActionBuilder.() -> Unit,
): Action {
    val builder = ActionBuilder(
        id = id,
        defaultPresentation = ActionPresentation(name = name),
        shortcut = shortcut,
    )
    // Throws IllegalStateException if the block never called dynamic.
    return builder.apply(block).build()
}
