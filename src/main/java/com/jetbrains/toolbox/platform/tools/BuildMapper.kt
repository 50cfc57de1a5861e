/*
 * Maps a tool's build number to its ordinal build number, using per-tool tables that setMapping
 * supplies.
 */
package com.jetbrains.toolbox.platform.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber

interface BuildMapper {

    fun getOrdinalBuildNumber(toolId: ToolId, buildNumber: BuildNumber): BuildNumber?

    fun setMapping(appMappings: Map<ToolId,Collection<BuildMapping>>)

    data class BuildMapping(val buildNumber: BuildNumber, val ordinalBuildNumber: BuildNumber)
}
