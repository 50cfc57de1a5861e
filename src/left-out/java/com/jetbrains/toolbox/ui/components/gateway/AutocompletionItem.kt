/*
 * Contract for one autocompletion row, whose default content renders text through
 * AutocompletionListItem using the filter and selection state.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.runtime.Composable

interface AutocompletionItem {
    val text: String
    val onClick: (() -> Unit)?
    val onDelete: (() -> Unit)?
    val grouping: AutocompletionDelimiter?

    @Composable
    fun content(
        filter: String,
        isSelected: Boolean,
        onItemClick: ((() -> Unit)?) -> Unit
    ) = AutocompletionListItem(text, filter, isSelected = isSelected, onDelete = onDelete) {
        // Hands this item's own onClick, possibly null, to the caller to run.
        onItemClick(onClick)
    }
}
