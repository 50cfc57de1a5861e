package com.jetbrains.toolbox.api.ui.actions

import com.jetbrains.toolbox.api.localization.LocalizableString

/** An entry of an environment's or a plugin's action menu. */
interface ActionDescription {
    val label: LocalizableString
    val isEnabled: Boolean get() = true
    /** Shown in red: the action destroys something. */
    val isDangerous: Boolean get() = false
    /** The same action is offered by the parent menu too. */
    val isParentDuplicate: Boolean get() = false
    val isSuitableForEnvironmentView: Boolean get() = true
}

/** An action that runs when chosen. */
interface RunnableActionDescription : ActionDescription {
    fun run()
    /** Whether the action may run now; called before [run] where a form submits. */
    fun validate(): Boolean = true
}

/** A separator between groups of actions. */
interface ActionDelimiter : ActionDescription
