/*
 * Declares the query surface over available tools, split into separate groups for tools, versions
 * and builds. Every query is a suspend call that takes the AvailableToolsVersion to read against
 * and returns a QueryResult wrapper. Alongside the queries, the facade exposes flows for
 * tool-version events, the current feed source and a Long value tied to tool updates.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.FeedSource
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface AvailableToolsFacade {
    val tools: Tools
    val versions: Versions
    val builds: Builds
    /**
     * Unlike the two StateFlow members below it, a SharedFlow need not hold a current value for
     * new collectors.
     */
    fun observeAvailableToolsVersion(): SharedFlow<ToolsVersionEvent>
    fun currentFeedSource(): StateFlow<FeedSource>
    fun observeToolsUpdated(): StateFlow<Long>

    interface Versions {
        suspend fun queryVersions(
            toolId: ToolId,
            version: AvailableToolsVersion
        ): QueryResult<List<VersionWithBuilds>>

        suspend fun queryVersionsInfo(
            toolId: ToolId,
            version: AvailableToolsVersion
        ): QueryResult<List<AvailableVersion>>
    }

    interface Tools {
        suspend fun queryToolsInfo(
            predicate: ToolPredicate,
            version: AvailableToolsVersion
        ): QueryResult<List<AvailableTool>>

        /**
         * Looks up patches for a single tool within a build range given as two bounds, lower bound
         * first.
         */
        suspend fun queryPatches(
            toolId: ToolId,
            buildLower: BuildNumber,
            buildHigher: BuildNumber,
            version: AvailableToolsVersion
        ): QueryResult<List<ToolPatch>>
    }

    interface Builds {
        /**
         * Builds and their info are both selected by a BuildPredicate, while the tool queries
         * above use a ToolPredicate.
         */
        suspend fun queryBuilds(
            buildPredicate: BuildPredicate,
            version: AvailableToolsVersion
        ): QueryResult<List<ToolBuild>>

        suspend fun queryBuildsInfo(
            buildPredicate: BuildPredicate,
            version: AvailableToolsVersion
        ): QueryResult<List<AvailableBuild>>
    }
}
