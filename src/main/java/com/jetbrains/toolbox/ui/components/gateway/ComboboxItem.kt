package com.jetbrains.toolbox.ui.components.gateway

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.viewmodel.ActionModel

/**
 * A row of a combobox's suggestion list: a value to pick (optionally in a group, optionally deletable), an action to
 * run, a group heading (with an optional action), or a dividing line. [text] is what the row shows.
 */
sealed class ComboboxItem {
    abstract val text: String

    class Value(val value: String, val group: Group? = null, val onDelete: (() -> Unit)? = null) : ComboboxItem() {
        override val text: String get() = value
    }

    class Action(val name: String, val icon: ImageKey? = null, val onClick: () -> Unit) : ComboboxItem() {
        override val text: String get() = name
    }

    class Group(val name: String, val action: ActionModel? = null) : ComboboxItem() {
        override val text: String get() = name
    }
}

/** The line between groups of a combobox's suggestions. */
object Divider : ComboboxItem() {
    override val text: String get() = ""
}
