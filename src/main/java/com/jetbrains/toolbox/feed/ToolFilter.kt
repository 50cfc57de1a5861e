package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * A map for fast filtering of tool builds based on their build numbers.
 * It essentially maps a tool Id to all filters (one filter range per one tool registered in feed).
 */
@JvmInline
@Serializable
value class ToolFilter(private val toolFilters: Map<@Serializable(with = ToolIdSerializer::class) ToolId, BuildFilter>) {
    /**
     * Checks if the filter is empty.
     * @return True if the filter is empty, false otherwise.
     */
    fun isEmpty() = toolFilters.isEmpty()

    /**
     * Checks if a build matches the current filter for a given tool.
     * @param toolId The ID of the tool to check the filter against.
     * @param build The build number to match against the filter.
     * @return True if the build matches the filter for the given tool, false otherwise.
     */
    fun matches(toolId: ToolId, build: BuildNumber): Boolean {
        // Lookup is by exact tool id, so each tool's builds are checked only against that tool's
        // own BuildFilter.
        val filter = toolFilters[toolId]
        // Since a missing entry gives false, an empty ToolFilter rejects every build of every tool
        // rather than letting all through.
        return filter?.matches(build) ?: false // if filter is not found, the tool does not match the build
    }
}
