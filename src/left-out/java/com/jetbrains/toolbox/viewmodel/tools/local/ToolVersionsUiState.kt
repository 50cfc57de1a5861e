/*
 * Pairs a tool's name with its list of release rows.
 */
package com.jetbrains.toolbox.viewmodel.tools.local

data class ToolVersionsUiState(val toolName: String, val versions: List<ToolVersionUiState>)
