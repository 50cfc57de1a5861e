/*
 * Defines the contract for listing remote tools' cached frontends on this machine and for deleting
 * one of them or all of them. Each delete carries the UI generator that triggered it, and the list
 * comes as a state flow of entries with their size and last use.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Instant

/**
 * The cached frontends of remote tools on this machine, and deleting them.
 */
interface FrontendToolCleanupViewModel {
    val state: StateFlow<FrontendToolCleanupViewState>
    fun deleteFrontendTool(tool: FrontendToolCleanupViewState.FrontendTool, generator: UIGenerator)
    fun deleteAllFrontendTools(generator: UIGenerator)
}

data class FrontendToolCleanupViewState(val tools: List<FrontendTool>) {
    data class FrontendTool(val id: String, val nameWithVersion: String, val totalSize: FileSize, val lastUsedAt: Instant?)
}
