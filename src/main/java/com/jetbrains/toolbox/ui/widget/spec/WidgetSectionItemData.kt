/*
 * Pairs an item key with composable content that takes a Modifier.
 */
package com.jetbrains.toolbox.ui.widget.spec

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

data class WidgetSectionItemData(
    val key: Any,
    val content: @Composable (Modifier) -> Unit
)
