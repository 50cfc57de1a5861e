/*
 * Turns each numeric value from an upstream flow into a description of one tool's available builds
 * and forwards it to the wrapped collector. The number is used as the minimum version for a build
 * query on the manager's facade. Any miss along the way yields null, which is still emitted.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildsOrNull

import kotlinx.coroutines.flow.FlowCollector

class LocalToolStateManagerAvailableToolCollector<T>(
    private val collector: FlowCollector<AvailableToolDescription?>,
    private val manager: LocalToolStateManager,
    private val toolId: ToolId,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Any value that is not a Number throws ClassCastException here. A fractional number is
        // truncated by toLong, so 3.9 queries from version 3.
        val newVersion = (value as Number).toLong()

        // A null query result, a null from toVersionWithBuilds or an empty build list leaves
        // availableTool null. Otherwise the tool comes from the first build, and the stable
        // version is the entry with the lowest quality order, with ties going to the earlier
        // entry.
        val availableTool = manager.toolsFacade.builds.queryBuildsOrNull(
            BuildPredicate.all(toolId),
            AvailableToolsVersion.Min(newVersion)
        )?.let { availableBuilds ->
            manager.toVersionWithBuilds(availableBuilds)?.let { availableVersions ->
                val stable = availableVersions.minBy { it.version.quality.order }
                availableBuilds.firstOrNull()?.tool?.let { tool ->
                    AvailableToolDescription(
                        tool.productOverview?.htmlDescription ?: tool.description,
                        tool.homeUrl,
                        tool.productOverview?.additionalLinks,
                        AvailableToolDescription.StableVersion(
                            stable.version.name,
                            stable.latestBuild.id
                        )
                    )
                }
            }
        }
        // Null is forwarded as well, so downstream sees a result for every upstream value.
        collector.emit(availableTool)
    }
}
