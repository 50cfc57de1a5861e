/*
 * Holds a built action: its id, the context keys it needs, its default look, menu shortcut and
 * tags, and the presenter that decides what to offer. present first checks that the context
 * contains every required key and returns Hidden if any is missing, so the presenter runs only
 * once its requirements are met.
 */
package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.platform.actions.context.DataKey

data class Action internal constructor(
    val id: ActionId,
    private val requirements: Set<DataKey<*>>,
    private val optionals: Set<DataKey<*>>,
    val defaultPresentation: ActionPresentation,
    val shortcut: MenuShortcut?,
    private val presenter: Presenter,
    val tags: Set<ActionTag> = emptySet(),
    private val directShortcuts: Boolean = true,
) {
    /** The action's shortcuts: the application-menu one, and whether it also works as a direct key binding. */
    data class Shortcuts(val menuShortcut: MenuShortcut?, val directShortcutsEnabled: Boolean)

    /**
     * A new Shortcuts value is built on each read from the stored shortcut and direct-shortcut
     * flag.
     */
    val shortcuts: Shortcuts get() = Shortcuts(shortcut, directShortcuts)

    fun interface Presenter {
        fun present(context: ActionContext): ActionPerform
    }

    fun present(context: ActionContext): ActionPerform {
        if (requirements.any { !context.contains(it) }) {
            return ActionPerform.Hidden
        }
        return presenter.present(context)
    }
}
