package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ApplicationQuality
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade.Builds
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade.Tools
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade.Versions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.tinylog.kotlin.Logger

/**
 * Drops everything from each event but its numeric value.
 */
fun Flow<ToolsVersionEvent>.asVersionValues(): Flow<Long> = map { it.value }

/**
 * Narrows the list query to its first match and keeps the data version for Found and NotFound.
 * This relies on Found never carrying an empty list, since first() throws on an empty one. Error
 * carries only the cause.
 */
suspend fun Tools.queryToolInfo(predicate: ToolPredicate, version: AvailableToolsVersion): QueryResult<AvailableTool> {
    return when (val allMatchingResult = queryToolsInfo(predicate, version)) {
        is QueryResult.Found -> QueryResult.Found(
            data = allMatchingResult.data.first(),
            dataVersion = allMatchingResult.dataVersion
        )
        is QueryResult.NotFound -> QueryResult.NotFound(
            dataVersion = allMatchingResult.dataVersion
        )
        is QueryResult.Error -> QueryResult.Error(allMatchingResult.cause)
    }
}

/**
 * Same narrowing as queryToolInfo: the first matching build is taken, and an empty Found list
 * would throw.
 */
suspend fun Builds.queryBuild(predicate: BuildPredicate, version: AvailableToolsVersion): QueryResult<ToolBuild> {
    return when (val allMatchingResult = queryBuilds(predicate, version)) {
        is QueryResult.Found -> QueryResult.Found(
            data = allMatchingResult.data.first(),
            dataVersion = allMatchingResult.dataVersion
        )
        is QueryResult.NotFound -> QueryResult.NotFound(
            dataVersion = allMatchingResult.dataVersion
        )
        is QueryResult.Error -> QueryResult.Error(allMatchingResult.cause)
    }
}

/**
 * Same narrowing for build info: the first match is kept, and the data version is passed through
 * unchanged.
 */
suspend fun Builds.queryBuildInfo(predicate: BuildPredicate, version: AvailableToolsVersion): QueryResult<AvailableBuild> {
    return when (val allMatchingResult = queryBuildsInfo(predicate, version)) {
        is QueryResult.Found -> QueryResult.Found(
            data = allMatchingResult.data.first(),
            dataVersion = allMatchingResult.dataVersion
        )
        is QueryResult.NotFound -> QueryResult.NotFound(
            dataVersion = allMatchingResult.dataVersion
        )
        is QueryResult.Error -> QueryResult.Error(allMatchingResult.cause)
    }
}

/**
 * The lowest quality order counts as the most stable; among versions sharing it, the one with the
 * highest latest build id wins. For example, orders 0, 1, 0 with latest builds 100, 200, 150 give
 * the order-0 version with build 150. An empty list throws NoSuchElementException from minOf. The
 * filter is never empty, because at least one element holds the minimum.
 */
fun List<VersionWithBuilds>.getStableVersion(): VersionWithBuilds {
    val stableQualityOrder = this.minOf { it.version.quality.order }
    return this.filter { it.version.quality.order == stableQualityOrder }.maxBy { it.latestBuild.id }
}

/**
 * Qualities with the same order collapse into the first one met, and the result is sorted
 * ascending by order. An empty input gives an empty list.
 */
fun List<AvailableVersion>.toQualities(): List<ApplicationQuality> =
    asSequence()
        .map { it.quality }
        .distinctBy { it.order }
        .sortedBy { it.order }
        .toList()

/**
 * @param predicate tool-query predicate
 * @param version available tool data version
 * @return found tool info or null; an error is logged
 */
suspend fun Tools.queryToolInfoOrNull(predicate: ToolPredicate, version: AvailableToolsVersion = AvailableToolsVersion.Current): AvailableTool? {
    // A failed query is logged here and comes back as null, so callers only need a null check.
    return queryToolInfo(predicate, version)
        .onError { Logger.error(it, "Failed to query available tool info for version=${version} and predicate=$predicate") }
        .getOrNullOnError()
        ?.first
}

/**
 * @param predicate tools-query predicate
 * @param version available tool data version
 * @return found tools info or null; an error is logged
 */
suspend fun Tools.queryToolsInfoOrNull(predicate: ToolPredicate, version: AvailableToolsVersion = AvailableToolsVersion.Current): List<AvailableTool>? {
    return queryToolsInfo(predicate, version)
        .onError { Logger.error(it, "Failed to query available tools info for version=${version} and predicate=$predicate") }
        .getOrNullOnError()
        ?.first
}

/**
 * Retrieves patches between build [fromBuild] and build [toBuild] for the given [toolId].
 *
 * @param toolId tool identifier
 * @param fromBuild source build number
 * @param toBuild target build number
 * @param version available data version
 * @return list of tool build patches or null; an error is logged
 */
suspend fun Tools.queryPatchesOrNull(toolId: ToolId, fromBuild: BuildNumber, toBuild: BuildNumber, version: AvailableToolsVersion = AvailableToolsVersion.Current): List<ToolPatch>? {
    return queryPatches(toolId, fromBuild, toBuild, version)
        .onError { Logger.error(it, "Failed to query tool patches for version=${version}, toolId=$toolId, fromBuild=$fromBuild, toBuild=$toBuild") }
        .getOrNullOnError()
        ?.first
}

/**
 * @param predicate build-query predicate
 * @param version available data version
 * @return found builds or null; an error is logged
 */
suspend fun Builds.queryBuildsOrNull(predicate: BuildPredicate, version: AvailableToolsVersion = AvailableToolsVersion.Current): List<ToolBuild>? {
    return queryBuilds(predicate, version)
        .onError { Logger.error(it, "Failed to query builds for predicate=$predicate") }
        .getOrNullOnError()
        ?.first
}

/**
 * @param predicate build-query predicate
 * @param version available data version
 * @return first found build or null; an error is logged
 */
suspend fun Builds.queryBuildOrNull(predicate: BuildPredicate, version: AvailableToolsVersion = AvailableToolsVersion.Current): ToolBuild? {
    return queryBuild(predicate, version)
        .onError { Logger.error(it, "Failed to query build for predicate=$predicate") }
        .getOrNullOnError()
        ?.first
}

/**
 * @param predicate build-query predicate
 * @param version available data version
 * @return found builds info or null; an error is logged
 */
suspend fun Builds.queryBuildsInfoOrNull(predicate: BuildPredicate, version: AvailableToolsVersion = AvailableToolsVersion.Current): List<AvailableBuild>? {
    return queryBuildsInfo(predicate, version)
        .onError { Logger.error(it, "Failed to query builds info for predicate=$predicate") }
        .getOrNullOnError()
        ?.first
}

/**
 * @param predicate build-query predicate
 * @param version available data version
 * @return first found build info or null; an error is logged
 */
suspend fun Builds.queryBuildInfoOrNull(predicate: BuildPredicate, version: AvailableToolsVersion = AvailableToolsVersion.Current): AvailableBuild? {
    return queryBuildInfo(predicate, version)
        .onError { Logger.error(it, "Failed to query build info for predicate=$predicate") }
        .getOrNullOnError()
        ?.first
}

/**
 * @param toolId tool identifier
 * @param version available data version
 * @return found versions or null; an error is logged
 */
suspend fun Versions.queryVersionsInfoOrNull(toolId: ToolId, version: AvailableToolsVersion = AvailableToolsVersion.Current): List<AvailableVersion>? {
    return queryVersionsInfo(toolId, version)
        .onError { Logger.error(it, "Failed to query tool versions for toolId=$toolId and version=$version") }
        .getOrNullOnError()
        ?.first
}

/**
 * @param toolId tool identifier
 * @param version available data version
 * @return found versions or null; an error is logged
 */
suspend fun Versions.queryVersionsOrNull(toolId: ToolId, version: AvailableToolsVersion = AvailableToolsVersion.Current): List<VersionWithBuilds>? {
    return queryVersions(toolId, version)
        .onError { Logger.error(it, "Failed to query tool versions for toolId=$toolId and version=$version") }
        .getOrNullOnError()
        ?.first
}
