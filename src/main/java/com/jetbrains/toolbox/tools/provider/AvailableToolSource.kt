package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.flow.StateFlow

/** A source of available tools beside the feed; its tools are merged into the feed's. */
interface AvailableToolSource {
    val state: StateFlow<AvailableTools>
}

/** Changes the merged available tools before they are published (each updater gets the previous one's result). */
fun interface AvailableToolsUpdater {
    fun update(tools: Set<ToolWithVersions>): Set<ToolWithVersions>
}
