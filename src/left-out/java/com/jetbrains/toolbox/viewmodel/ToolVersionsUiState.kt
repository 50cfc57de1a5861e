/*
 * Holds a tool's display name and the list of per-version UI states shown for it.
 */
package com.jetbrains.toolbox.viewmodel

data class ToolVersionsUiState(
    val toolName: String,
    val versions: List<ToolVersionUiState>,
)
