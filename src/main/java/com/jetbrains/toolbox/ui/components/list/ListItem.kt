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
