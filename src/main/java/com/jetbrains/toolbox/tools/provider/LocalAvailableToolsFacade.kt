/*
 * Builds one merged snapshot of available tools and answers tool, patch, build and version queries
 * against it. Feed tools and the states of extra tool sources are combined. Equal tools and equal
 * versions are grouped into shared entries, each updater is applied in turn, and the result is
 * held in an eagerly started state flow stamped with the clock's current time. Flows for the feed
 * source and the update time are derived from that same state. The update time in epoch
 * milliseconds is the version every query result reports, and a query finds nothing when the
 * caller asks for a newer minimum than the snapshot has. File-level helpers work out the
 * transitive supersedence aliases of a tool and the shortest chain of patches between two builds.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.Build
import com.jetbrains.toolbox.feed.Distribution
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.feed.ToolVersion
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.tools.BuildMapper
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.FeedSource
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolPatch
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import com.jetbrains.toolbox.tools.model.toToolsType

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock

import okio.Path.Companion.toPath

import kotlin.time.Duration.Companion.seconds

/**
 * Every query reads legacyStateFlow.value at call time, so a query sees whichever snapshot is
 * current then and never waits for a new one.
 */
class LocalAvailableToolsFacade(
    feedProvider: FeedProvider,
    additionalToolSources: Collection<AvailableToolSource>,
    updaters: Collection<AvailableToolsUpdater>,
    private val imageCache: ImageCache,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope,
    private val buildMapper: BuildMapper,
) : AvailableToolsFacade {
    /**
     * The initial value comes from the feed's current value alone: it is merged, but it has no
     * additional sources and no updaters. It stays until combine first emits, and it is
     * AvailableTools.empty when the feed has no value yet.
     */
    private val legacyStateFlow = run {
        // Null feed values are dropped, so the combined flow emits nothing until the feed holds a
        // value.
        val feedToolSource = feedProvider
            .feed
            .filterNotNull()
            .map { feed -> feed.parseFeedTools() }
        // The outer combine needs a first value from both sides before it can emit. With no extra
        // sources, flowOf supplies one fixed empty list for that side.
        val additionalToolsSource: Flow<List<AvailableTools>> = if (additionalToolSources.isEmpty()) {
            flowOf(emptyList())
        } else {
            // Emits the latest state of every source as a list, in the order of the collection,
            // once each source has a value.
            combine(additionalToolSources.map { it.state }) { states -> states.toList() }
        }
        combine(
            feedToolSource,
            additionalToolsSource
        ) { feedTools, additionalTools ->
            val merged = mergeTools(feedTools.tools + additionalTools.flatMap { it.tools.values })
            // Updaters run in collection order, and each one receives the previous updater's
            // result. The source always comes from the feed, even when extra sources add tools.
            AvailableTools.from(updaters.fold(merged) { acc, updater -> updater.update(acc) }, feedTools.source)
        }.stateIn(
            coroutineScope,
            SharingStarted.Eagerly,
            feedProvider.feed.value?.parseFeedTools()?.let { (tools, source) ->
                AvailableTools.from(mergeTools(tools), source)
            } ?: AvailableTools.empty
        )
    }
    /**
     * Because this is a StateFlow, subscribers see a new value only when the source actually
     * changes, not on every snapshot.
     */
    private val currentSourceFlow: StateFlow<FeedSource> = legacyStateFlow
        .map { availableTools -> availableTools.source }
        .stateIn(
            coroutineScope,
            SharingStarted.Eagerly,
            legacyStateFlow.value.source
        )
    /**
     * Holds the snapshot time in epoch milliseconds, which is the same number the queries check
     * against and return as their known version.
     */
    private val toolsUpdatedFlow: StateFlow<Long> = legacyStateFlow
        .map { availableTools -> availableTools.updatedAt.toEpochMilliseconds() }
        .stateIn(
            coroutineScope,
            SharingStarted.Eagerly,
            legacyStateFlow.value.updatedAt.toEpochMilliseconds()
        )
    /**
     * Created on first access. It stops upstream collection 5000 ms after the last subscriber
     * leaves and replays the latest event to new subscribers.
     */
    private val availableToolsVersionFlow: SharedFlow<ToolsVersionEvent> by lazy {
        AvailableToolsVersionFlow(legacyStateFlow, Ref.ObjectRef())
            .shareIn(
                coroutineScope,
                SharingStarted.WhileSubscribed(5.seconds.inWholeMilliseconds),
                1
            )
    }

    override val tools: AvailableToolsFacade.Tools = ToolsImpl()
    override val builds: AvailableToolsFacade.Builds = BuildsImpl()
    override val versions: AvailableToolsFacade.Versions = VersionsImpl()

    override fun currentFeedSource(): StateFlow<FeedSource> = currentSourceFlow

    override fun observeToolsUpdated(): StateFlow<Long> = toolsUpdatedFlow

    override fun observeAvailableToolsVersion(): SharedFlow<ToolsVersionEvent> = availableToolsVersionFlow

    private data class ToolsWithSource(
        val tools: Collection<ToolWithVersions>,
        val source: FeedSource,
    )

    /**
     * Keys tools by id, and associateBy keeps the last entry when two share an id. The time stamp
     * is taken when the snapshot is built, so every new emission carries a later updatedAt.
     */
    private fun AvailableTools.Companion.from(tools: Set<ToolWithVersions>, source: FeedSource): AvailableTools =
        AvailableTools(
            tools.associateBy { wv -> wv.tool.toolId },
            source,
            clock.now()
        )

    /**
     * Each distribution of each feed build becomes its own AvailableBuild. For example, a build
     * with three distributions yields three AvailableBuilds that share the same build number.
     */
    private fun FeedV2WithSource.parseFeedTools(): ToolsWithSource =
        ToolsWithSource(
            tools.map { feedTool ->
                val tool = feedTool.toToolsType()
                ToolWithVersions(
                    tool,
                    feedTool.toolVersions.map { feedVersion ->
                        VersionWithBuilds(
                            version(feedVersion, feedTool),
                            feedVersion.builds.flatMap { feedBuild ->
                                feedBuild.distributions.map { feedDistribution ->
                                    build(feedTool, feedVersion, feedBuild, feedDistribution)
                                }
                            }
                        )
                    },
                    feedTool.patches.map(::ToolPatch).toSet()
                )
            },
            source
        )

    /**
     * Grouping is by the whole tool value, so entries with the same id but unequal tool values are
     * not joined here, and from() then keeps only the last of them. Patches are deduplicated into
     * a LinkedHashSet, which keeps the order in which they were first seen.
     */
    private fun mergeTools(tools: Collection<ToolWithVersions>): Set<ToolWithVersions> = tools
        .groupBy { wv -> wv.tool }
        .map { (tool, wvs) ->
            ToolWithVersions(
                tool,
                mergeVersions(wvs.flatMap { wv -> wv.versions }),
                wvs.flatMapTo(LinkedHashSet()) { wv -> wv.patches }
            )
        }
        .toSet()

    /**
     * Versions are grouped by equal version values and their build lists are concatenated in
     * order. Builds themselves are not deduplicated.
     */
    private fun mergeVersions(versions: List<VersionWithBuilds>): List<VersionWithBuilds> = versions
        .groupBy { wv -> wv.version }
        .map { (version, wvs) -> VersionWithBuilds(version, wvs.flatMap { wv -> wv.builds }) }

    /**
     * The version icon falls back to the tool icon, and whichever one is present goes through the
     * image cache. With neither, the icon is null.
     */
    private fun version(version: ToolVersion, tool: Tool): AvailableVersion = AvailableVersion(
        version.name,
        tool.toolId,
        version.quality.toToolsType(),
        version.majorVersion,
        (version.icon ?: tool.icon)?.let { icon -> imageCache.cacheImage(icon) },
        version.whatsNew?.toToolsType(),
        version.licensing?.toToolsType()
    )

    /**
     * Remote development support defaults to false when the build has no remote-development data.
     * Command, embedded-client and icon paths are parsed with okio's toPath.
     */
    private fun build(tool: Tool, version: ToolVersion, build: Build, distribution: Distribution): AvailableBuild =
        AvailableBuild(
            build.number,
            tool.toolId,
            version.name,
            whatsNew = build.whatsNew?.toToolsType(),
            type = distribution.type,
            stripDirectories = distribution.stripDirectories,
            command = distribution.command?.toPath(),
            embeddedClient = distribution.embeddedClient?.let {
                AvailableBuild.EmbeddedClient(command = it.command?.toPath())
            },
            downloadUrl = distribution.downloadUrl,
            downloadSize = distribution.downloadSize,
            checksums = distribution.checksums.map { checksum -> checksum.toToolsType() },
            arguments = distribution.arguments,
            requirements = distribution.requirements,
            dotDesktopExtraEntries = distribution.dotDesktopExtraEntries,
            supportsRemoteDevelopment = build.remoteDevelopment?.canActAsRemoteHost ?: false,
            fileAssociationsSupport = distribution.fileAssociationsSupport?.toToolsType(),
            startupWmClass = distribution.startupWmClass,
            released = build.released,
            expires = build.expires,
            intelliJProperties = distribution.intelliJProperties?.toToolsType(),
            reSharperData = build.reSharperData?.toToolsType(),
            postInstall = distribution.postInstall.toToolsType(),
            preUninstall = distribution.preUninstall.toToolsType(),
            iconPath = distribution.iconPath?.toPath()
        )

    inner class ToolsImpl : AvailableToolsFacade.Tools {
        override suspend fun queryToolsInfo(
            predicate: ToolPredicate,
            version: AvailableToolsVersion,
        ): QueryResult<List<AvailableTool>> {
            // The known version is reported in both Found and NotFound, so a caller can see which
            // snapshot it was answered from.
            val tools = legacyStateFlow.value

            val knownVersion = tools.updatedAt.toEpochMilliseconds()
            // A null from queryToolsWithVersions means either a stale requested version or no
            // matching tool, and both become NotFound.
            return queryToolsWithVersions(predicate, version)?.let { found ->
                QueryResult.Found(found.map { wv -> wv.tool }, knownVersion)
            } ?: QueryResult.NotFound(knownVersion)
        }

        override suspend fun queryPatches(
            toolId: ToolId,
            fromBuild: BuildNumber,
            toBuild: BuildNumber,
            version: AvailableToolsVersion,
        ): QueryResult<List<ToolPatch>> {
            val tools = legacyStateFlow.value

            val knownVersion = tools.updatedAt.toEpochMilliseconds()
            // Uses the first tool matching the id and indexes its patches by starting build, which
            // is the shape findPatchSequence expects. A missing tool or an unreachable target
            // build gives NotFound.
            val patches = queryToolsWithVersions(ToolPredicate.ByToolId(toolId), version)
                ?.first()
                ?.patches
                ?.groupBy { patch -> patch.buildNumberFrom }
                ?.let { patches -> findPatchSequence(fromBuild, toBuild, patches) }
            return if (patches == null) QueryResult.NotFound(knownVersion) else {
                QueryResult.Found(patches, knownVersion)
            }
        }

        private fun queryToolsWithVersions(
            predicate: ToolPredicate,
            version: AvailableToolsVersion,
        ): List<ToolWithVersions>? {
            val state = legacyStateFlow.value
            val knownVersion = state.updatedAt.toEpochMilliseconds()
            // A requested minimum newer than this snapshot gives null before any matching is done.
            if (!isVersionValid(version, knownVersion)) return null
            // Supersedence predicates (or their negation) are matched against known aliases separately
            val (supersedenceOrNegation, nonSupersedence) = when (predicate) {
                is ToolPredicate.All -> null to predicate
                is ToolPredicate.And -> {
                    // For example, And(ByToolId(x), InSupersedenceChain(y)) splits into
                    // [InSupersedenceChain(y)] and [ByToolId(x)]. Only the first supersedence-type
                    // predicate is carried on to matching.
                    val (supersedence, nonSupersedences) = predicate.predicates.partition { p ->
                        p is ToolPredicate.InSupersedenceChain
                            || p is ToolPredicate.Not && p.predicate is ToolPredicate.InSupersedenceChain
                    }
                    // With nothing left the rest is null, a single predicate is used as it is, and
                    // two or more are wrapped in a new And.
                    val nonSupersedence = when (nonSupersedences.size) {
                        0 -> null
                        1 -> nonSupersedences.first()
                        else -> ToolPredicate.And(nonSupersedences)
                    }
                    supersedence.firstOrNull() to nonSupersedence
                }

                is FieldPredicate -> if (predicate is ToolPredicate.InSupersedenceChain ||
                    predicate is ToolPredicate.Not && predicate.predicate is ToolPredicate.InSupersedenceChain
                ) {
                    predicate to null
                } else {
                    null to predicate
                }
            }

            // ToolPredicate.All always takes this branch, because it is kept as the remaining
            // predicate.
            return if (nonSupersedence != null) {
                queryToolsWithRemainingPredicate(
                    nonSupersedence,
                    supersedenceOrNegation,
                    state
                )
            } else {
                // The assert only runs when JVM assertions are enabled. Without them, the !! below
                // throws if both parts are null.
                assert(supersedenceOrNegation != null) { "Unexpected predicate: $supersedenceOrNegation" }
                queryToolsBySupersedenceOnly(
                    supersedenceOrNegation!!,
                    state
                )
            }
        }

        // The ordinary predicate is applied first through ToolPredicate's own matches on each
        // tool. The alias check runs only on the survivors and uses the overload below that takes
        // a set of ids. An empty result at either stage gives null.
        private fun queryToolsWithRemainingPredicate(
            nonSupersedence: ToolPredicate,
            supersedenceOrNegation: ToolPredicate?,
            tools: AvailableTools,
        ): List<ToolWithVersions>? =
            tools.tools.values
                .filter(nonSupersedence::matches)
                .takeIf { it.isNotEmpty() }
                ?.let { matching ->
                    if (supersedenceOrNegation == null) matching
                    else matching.filter { wv ->
                        supersedenceOrNegation.matches(wv.tool.toolId.knownAliases(tools))
                    }.takeIf { it.isNotEmpty() }
                }

        // Every stored tool is tested against the supersedence predicate by its set of known
        // aliases, and an empty result gives null.
        private fun queryToolsBySupersedenceOnly(
            supersedenceOrNegation: ToolPredicate,
            tools: AvailableTools,
        ): List<ToolWithVersions>? =
            tools.tools.values.filter { wv ->
                supersedenceOrNegation.matches(wv.tool.toolId.knownAliases(tools))
            }.takeIf { it.isNotEmpty() }

        // InSupersedenceChain matches when any of its ids is a known alias of the tool, and Not
        // matches when none are. Only these two shapes are routed here; anything else throws.
        private fun ToolPredicate.matches(knownAliases: Set<ToolId>): Boolean = when (this) {
            is ToolPredicate.InSupersedenceChain -> toolIds.any { it in knownAliases }
            is ToolPredicate.Not -> (predicate as? ToolPredicate.InSupersedenceChain)?.toolIds
                ?.none { it in knownAliases }
                ?: error("Unexpected predicate: $this")

            else -> error("Unexpected predicate: $this")
        }
    }

    /**
     * Both queries share getToolBuilds. queryBuilds returns each build with its tool and version,
     * and queryBuildsInfo returns only the builds.
     */
    inner class BuildsImpl : AvailableToolsFacade.Builds {
        override suspend fun queryBuilds(
            predicate: BuildPredicate,
            version: AvailableToolsVersion,
        ): QueryResult<List<ToolBuild>> {
            val tools = legacyStateFlow.value

            val knownVersion = tools.updatedAt.toEpochMilliseconds()
            return getToolBuilds(predicate, version)
                .takeIf { it.isNotEmpty() }
                ?.let { QueryResult.Found(it.toList(), knownVersion) }
                ?: QueryResult.NotFound(knownVersion)
        }

        override suspend fun queryBuildsInfo(
            predicate: BuildPredicate,
            version: AvailableToolsVersion,
        ): QueryResult<List<AvailableBuild>> {
            val tools = legacyStateFlow.value

            val knownVersion = tools.updatedAt.toEpochMilliseconds()
            return getToolBuilds(predicate, version)
                .map { toolBuild -> toolBuild.build }
                .takeIf { it.isNotEmpty() }
                ?.let { QueryResult.Found(it.toList(), knownVersion) }
                ?: QueryResult.NotFound(knownVersion)
        }

        /**
         * The predicate's own match runs first. After that, AfterBuild, WithEmbeddedClient, Latest
         * and LatestStable narrow the result in that order. Each is recognised only at the top
         * level or as a direct child of an And. When both Latest and LatestStable are present,
         * LatestStable acts on the single latest build.
         */
        private fun getToolBuilds(
            predicate: BuildPredicate,
            version: AvailableToolsVersion,
        ): List<ToolBuild> {
            val tools = legacyStateFlow.value

            val knownVersion = tools.updatedAt.toEpochMilliseconds()
            if (!isVersionValid(version, knownVersion)) return emptyList()
            var builds: List<ToolBuild> = allBuilds()
                .filter(predicate::matches)
            val afterBuild = when (predicate) {
                is BuildPredicate.AfterBuild -> predicate
                is BuildPredicate.And -> predicate.predicates.find { p -> p is BuildPredicate.AfterBuild }
                    as? BuildPredicate.AfterBuild

                else -> null
            }?.buildNumber
            if (afterBuild != null) {
                // The tool whose ordinal numbers are used is the single id of a ByToolId, or the
                // tool of a ByToolSuperseding when ByToolId is absent or lists several ids.
                val toolId =
                    when (predicate) {
                        is BuildPredicate.ByToolId -> predicate
                        is BuildPredicate.And -> predicate.predicates.find { p -> p is BuildPredicate.ByToolId }
                            as? BuildPredicate.ByToolId

                        else -> null
                    }?.toolIds?.singleOrNull()
                        ?: when (predicate) {
                            is BuildPredicate.ByToolSuperseding -> predicate
                            is BuildPredicate.And -> predicate.predicates.find { p -> p is BuildPredicate.ByToolSuperseding }
                                as? BuildPredicate.ByToolSuperseding

                            else -> null
                        }?.toolId

                // This is null when no tool was found or the mapper has no ordinal for afterBuild,
                // and then every build is compared by its regular number.
                val afterOrdinalBuildNumber = toolId?.let { buildMapper.getOrdinalBuildNumber(it, afterBuild) }

                builds = builds.filter { tb ->
                    val regularBuildNumber = tb.build.id
                    val ordinalBuildNumber = buildMapper.getOrdinalBuildNumber(tb.tool.toolId, regularBuildNumber)

                    // Ordinals are compared only for builds of that same tool when both ordinals
                    // exist. For example, if tool X maps afterBuild to ordinal 5, a build of X
                    // with ordinal 7 is kept, while builds of other tools fall back to comparing
                    // regular build numbers.
                    val hasOrdinal = afterOrdinalBuildNumber != null &&
                        ordinalBuildNumber != null &&
                        toolId == tb.tool.toolId

                    if (hasOrdinal) {
                        ordinalBuildNumber.compareTo(afterOrdinalBuildNumber) > 0
                    } else {
                        regularBuildNumber.compareTo(afterBuild) > 0
                    }
                }
            }
            val embeddedClient = when (predicate) {
                is BuildPredicate.WithEmbeddedClient -> true
                is BuildPredicate.And -> predicate.predicates.any { p -> p is BuildPredicate.WithEmbeddedClient }
                else -> false
            }
            if (embeddedClient) {
                builds = builds.filter { tb -> tb.build.embeddedClient != null }
            }
            val latest = when (predicate) {
                is BuildPredicate.Latest -> true
                is BuildPredicate.And -> predicate.predicates.any { p -> p is BuildPredicate.Latest }
                else -> false
            }
            if (latest) {
                // maxByOrNull keeps the first build among equal maximum ids, and an empty list
                // stays empty.
                builds = listOfNotNull(builds.maxByOrNull { b -> b.build.id })
            }
            val latestStable = when (predicate) {
                is BuildPredicate.LatestStable -> true
                is BuildPredicate.And -> predicate.predicates.any { p -> p is BuildPredicate.LatestStable }
                else -> false
            }
            if (latestStable) {
                // A lower quality order counts as better. For example, orders {0, 2} keep only the
                // order-0 builds, and then the highest build id among them. An empty list gives
                // null, and the result stays empty.
                val bestQuality = builds.minOfOrNull { b -> b.version.quality.order }
                builds = listOfNotNull(
                    builds
                        .filter { b -> bestQuality != null && b.version.quality.order == bestQuality }
                        .maxByOrNull { b -> b.build.id }
                )
            }
            return builds
        }
    }

    inner class VersionsImpl : AvailableToolsFacade.Versions {
        override suspend fun queryVersionsInfo(
            toolId: ToolId,
            version: AvailableToolsVersion,
        ): QueryResult<List<AvailableVersion>> {
            val tools = legacyStateFlow.value

            val knownVersion = tools.updatedAt.toEpochMilliseconds()
            // distinctBy keeps the first version seen for each name, in the order the tool's
            // versions are stored.
            return getToolBuilds(toolId, version)
                .asSequence()
                .map { tb -> tb.version }
                .distinctBy { ver -> ver.name }
                .toList()
                .takeIf { it.isNotEmpty() }
                ?.let { QueryResult.Found(it, knownVersion) }
                ?: QueryResult.NotFound(knownVersion)
        }

        override suspend fun queryVersions(
            toolId: ToolId,
            version: AvailableToolsVersion,
        ): QueryResult<List<VersionWithBuilds>> {
            val tools = legacyStateFlow.value

            val knownVersion = tools.updatedAt.toEpochMilliseconds()
            // Builds are grouped by equal version values, and each group keeps its builds in
            // stored order.
            return getToolBuilds(toolId, version)
                .groupBy { tb -> tb.version }
                .map { (version, tbs) -> VersionWithBuilds(version, tbs.map { tb -> tb.build }) }
                .takeIf { it.isNotEmpty() }
                ?.let { QueryResult.Found(it, knownVersion) }
                ?: QueryResult.NotFound(knownVersion)
        }
    }

    /**
     * This looks the tool up directly by id with no alias resolution. A stale requested version
     * gives an empty list, which the callers turn into NotFound.
     */
    private fun getToolBuilds(toolId: ToolId, version: AvailableToolsVersion): Collection<ToolBuild> {
        val tools = legacyStateFlow.value

        val knownVersion = tools.updatedAt.toEpochMilliseconds()
        return if (!isVersionValid(version, knownVersion)) emptyList() else getBuilds(toolId)
    }

    /**
     * Flattens every tool, version and build into ToolBuild triples, following the map's iteration
     * order.
     */
    private fun allBuilds() = legacyStateFlow.value.tools.values.flatMap { wv ->
        wv.versions.flatMap { vb ->
            vb.builds.map { b ->
                ToolBuild(wv.tool, vb.version, b)
            }
        }
    }

    private fun getBuilds(toolId: ToolId): Collection<ToolBuild> {
        val storedTool = legacyStateFlow.value.tools[toolId] ?: return emptyList()
        return storedTool.versions.flatMap { vb ->
            vb.builds.map { b ->
                ToolBuild(storedTool.tool, vb.version, b)
            }
        }
    }
}

/**
 * Only a Min version constrains the result. For example, Min(1000) against a known version of 1500
 * is valid, while Min(2000) is not.
 */
internal fun isVersionValid(version: AvailableToolsVersion, knownVersion: Long): Boolean =
    version !is AvailableToolsVersion.Min || version.value <= knownVersion

/** The ids of the tools this one supersedes or is superseded by, itself included. */
internal fun ToolId.knownAliases(availableTools: AvailableTools): Set<ToolId> = knownAliases(this, availableTools)

// Transitively collects the ids of tools that supersede or are superseded by the given tool.
private fun knownAliases(
    toolId: ToolId,
    availableTools: AvailableTools,
    accumulator: Set<ToolId> = setOf(toolId),
): Set<ToolId> {
    val tmp: Set<ToolId> = buildSet {
        for (value in accumulator) {
            add(value)
            availableTools.tools[value]?.tool?.supersedes?.forEach {
                add(it.toolId)
            }
            availableTools.tools.values.forEach {
                if (it.tool.supersedes.any { it.toolId == value }) {
                    add(it.tool.toolId)
                }
            }
        }
    }
    // Stops when a round adds nothing new. For example, if A supersedes B and C supersedes A,
    // starting from {B} gives {B, A}, then {B, A, C}, then no change. The set only grows within
    // the ids present, so the recursion ends.
    return if (tmp == accumulator) {
        tmp
    } else knownAliases(toolId, availableTools, tmp)
}

/**
 * Converts a feed tool field by field, with the nested supersedes, vendor, activation, languages
 * and product overview each converted by their own toToolsType.
 */
fun Tool.toToolsType(): AvailableTool {
    return AvailableTool(
        toolId = toolId,
        name = name,
        supersedes = supersedes.map { it.toToolsType() },
        vendor = vendor?.toToolsType(),
        description = description,
        orderValue = orderValue,
        launched = launched,
        homeUrl = homeUrl,
        activation = activation?.toToolsType(),
        languages = languages.map { it.toToolsType() },
        licenseAgreement = licenseAgreement,
        freeForNonCommercialUse = freeForNonCommercialUse,
        productOverview = productOverview?.toToolsType(),
        intelliJProperties = intelliJProperties,
        uninstall = uninstall,
        deprecated = deprecated
    )
}

/**
 * The shortest chain of patches that leads from [fromBuild] to [toBuild] (patches indexed by the
 * build they start from); null when none does.
 */
internal fun findPatchSequence(fromBuild: BuildNumber, toBuild: BuildNumber, patches: Map<BuildNumber, List<ToolPatch>>): List<ToolPatch>? {
    // Runs a breadth-first search over (build, patches so far) pairs, so the first time the target
    // is dequeued it is reached with the fewest patches.
    val chains = ArrayDeque(listOf(fromBuild to emptyList<ToolPatch>()))
    // A build is marked when it is enqueued, so each build enters the queue at most once and a
    // cycle of patches cannot loop forever.
    val visited = mutableSetOf(fromBuild)
    while (chains.isNotEmpty()) {
        val (build, chain) = chains.removeFirst()
        // When fromBuild equals toBuild the chain is empty, and ifEmpty turns that into null.
        if (build == toBuild) return chain.ifEmpty { null }
        // visited.add is false for builds already reached, which drops them. For example, with
        // patches 1→2, 2→3 and 1→3, a search from 1 to 3 queues 2 and 3, skips 2→3, and returns
        // [1→3].
        patches[build].orEmpty().filter { visited.add(it.buildNumberTo) }.forEach { chains.addLast(it.buildNumberTo to chain + it) }
    }
    return null
}
