package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.platform.tools.ToolId
import okio.Path

/** A tool no longer installed whose settings, caches and logs stay on disk; [version] is empty when unknown. */
data class LeftoverTool(val toolId: ToolId, val name: String, val version: String) {
    val displayName: String get() = name
    val fullName: String get() = if (version.isEmpty()) name else "$name $version"
}

/** Finds the directories of the tools that are no longer installed. */
interface LeftoverIDEDirectoryProvider {
    suspend fun getLeftoverIDEDirectoryPaths(): Map<LeftoverTool, Set<Path>>
}
