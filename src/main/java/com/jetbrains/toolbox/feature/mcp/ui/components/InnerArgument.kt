/*
 * Wraps one argument's editable text in a mutable flow, and the text may be null.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Stable
import kotlinx.coroutines.flow.MutableStateFlow

@Stable
internal data class InnerArgument(
    public val state: MutableStateFlow<String?>
)
