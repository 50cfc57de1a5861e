/*
 * Bundles one user config parameter's definition with a mutable flow for its value, a read-only
 * flow for its error, and an optional trailing action.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

public data class FieldDescriptor(
    public val dxtConfig: DxtUserConfigParameter,
    public val valueState: MutableStateFlow<UserMcpConfigArgument?>,
    public val errorState: StateFlow<String?>,
    public val trailingAction: TrailingAction?
)
