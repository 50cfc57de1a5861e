/*
 * Holds an environment variable's key and value in two separate nullable mutable flows, so each is
 * edited on its own.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Stable
import kotlinx.coroutines.flow.MutableStateFlow

@Stable
internal data class InnerEnvironmentVariable(
    public val keyState: MutableStateFlow<String?>,
    public val valState: MutableStateFlow<String?>
)
