/*
 * Searches each map of installed tools that flows in for one build, matched by tool id, version
 * name and build number. It emits that entry's key and description as a pair, or null when nothing
 * matches.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ToolDescription

import kotlinx.coroutines.flow.FlowCollector

class LocalToolStateManagerInstalledToolCollector<T>(
    private val collector: FlowCollector<Pair<Any, ToolDescription>?>,
    private val toolId: ToolId,
    private val versionName: String,
    private val buildNumber: BuildNumber,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // The cast is unchecked, so a map holding other value types fails only when an entry's
        // description is read below.
        @Suppress("UNCHECKED_CAST")
        val installedTools = value as Map<Any, ToolDescription>

        // When several entries match, only the first one in the map's iteration order is used.
        val tool = installedTools.entries.firstOrNull { entry ->
            entry.value.let { description ->
                description.toolId == toolId &&
                    description.versionName == versionName &&
                    description.buildNumber == buildNumber
            }
        }?.let {
            Pair(it.key, it.value)
        }
        collector.emit(tool)
    }
}
