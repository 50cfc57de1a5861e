/*
 * Holds a header action's enabled flag, click handler and composable content.
 */
package com.jetbrains.toolbox.ui.widget.spec

import androidx.compose.runtime.Composable

data class WidgetSectionHeaderAction(
    val enabled: Boolean,
    val onClick: () -> Unit,
    val content: @Composable () -> Unit
)
