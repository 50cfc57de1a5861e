package com.jetbrains.toolbox.api.ui

import com.jetbrains.toolbox.api.localization.LocalizableString

/** The actions built into the program that a description may link to. */
enum class BuiltinActions { OpenSettings }

/** A piece of a rich description: text, code, a list, or an action. */
sealed interface DescriptionTree {
    class Text(val text: LocalizableString) : DescriptionTree
    class Code(val text: String) : DescriptionTree
    class Bulletpoints(val bulletpoints: List<LocalizableString>) : DescriptionTree

    /** A link that runs [action]; its result tells whether the action succeeded. */
    class Action(val text: LocalizableString, val action: ExecutableAction) : DescriptionTree

    /** Like [Action], run in a coroutine. */
    class AsyncAction(val text: LocalizableString, val action: suspend () -> Boolean) : DescriptionTree

    class BuiltinAction(val action: BuiltinActions) : DescriptionTree

    fun interface ExecutableAction {
        fun execute(): Boolean
    }
}
