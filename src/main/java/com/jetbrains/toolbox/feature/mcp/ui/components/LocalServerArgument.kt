/*
 * Pairs an argument's editable, nullable text flow with an optional trailing action for its field.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Stable
import kotlinx.coroutines.flow.MutableStateFlow

@Stable
public data class LocalServerArgument(
    public val state: MutableStateFlow<String?>,
    public val trailingAction: TrailingAction?
)
