/*
 * Clickable autocompletion entry with a required action, an optional delimiter group and no delete
 * handler.
 */
package com.jetbrains.toolbox.ui.components.gateway

data class AutocompletionMenuItem(
    override val text: String,
    override val grouping: AutocompletionDelimiter?,
    override val onClick: () -> Unit
) : AutocompletionItem {
    override val onDelete: Nothing?
        get() = null
}
