package com.jetbrains.toolbox.ui.components.list

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The content lambda receives the Modifier it should apply.
 */
data class ListItem(
    val key: String,
    val isFocusable: Boolean = true,
    val isHeader: Boolean = false,
    val content: @Composable (Modifier) -> Unit
)

/** The first focusable item after [index], with its index, or null if there is none. */
fun List<ListItem>.getNextFocusableItem(index: Int): Pair<Int, ListItem>? =
    (maxOf(index + 1, 0) until size).firstOrNull { this[it].isFocusable }?.let { it to this[it] }

/** The last focusable item before [index], with its index, or null if there is none. */
fun List<ListItem>.getPreviousFocusableItem(index: Int): Pair<Int, ListItem>? =
    (minOf(index, size) - 1 downTo 0).firstOrNull { this[it].isFocusable }?.let { it to this[it] }
