package com.jetbrains.toolbox.feature.mcp.ui.components

/** The button at the end of an editable row: add a row after it, or delete the row. Invoking it does that. */
sealed interface TrailingAction : () -> Unit {
    class Add(private val action: () -> Unit) : TrailingAction {
        override fun invoke() = action()
    }

    class Delete(private val action: () -> Unit) : TrailingAction {
        override fun invoke() = action()
    }
}

/** Whether a new custom server runs a local command or connects to a URL. */
enum class ServerMode { Local, Remote }
