/*
 * Flattens the per-tool mappings into one map keyed by tool id and build number, so a lookup is a
 * single get.
 */
package com.jetbrains.toolbox.platform.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.BuildMapper.BuildMapping

class BuildMapperImpl : BuildMapper {

    @Volatile
    private var builds: Map<Pair<ToolId, BuildNumber>, BuildNumber> = emptyMap()

    override fun getOrdinalBuildNumber(toolId: ToolId, buildNumber: BuildNumber): BuildNumber? {
        return builds[Pair(toolId, buildNumber)]
    }

    override fun setMapping(appMappings: Map<ToolId, Collection<BuildMapping>>) {
        // If one tool lists the same build number twice, toMap keeps the later mapping.
        builds = appMappings.flatMap { (toolId, mappings) ->
            mappings.map {
                Pair(Pair(toolId, it.buildNumber), it.ordinalBuildNumber)
            }
        }.toMap()
    }
}
