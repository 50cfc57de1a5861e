/*
 * Holds an environment variable's key and value in separate nullable mutable flows, along with an
 * optional trailing action.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Stable
import kotlinx.coroutines.flow.MutableStateFlow

@Stable
public data class LocalServerEnvironmentVariable(
    public val keyState: MutableStateFlow<String?>,
    public val valState: MutableStateFlow<String?>,
    public val trailingAction: TrailingAction?
)
