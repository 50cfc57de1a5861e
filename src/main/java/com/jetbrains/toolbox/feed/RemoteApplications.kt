/*
 * Maintains the remote application feed as a state flow, seeded at construction with a bundled
 * feed parsed from resources and replaced on every refresh. updateRemoteFeed picks offline files,
 * a custom file or URL, or the configured remote locations, then publishes the result or restores
 * the previous feed on failure. Remote loading resolves feed filters and locations, downloads them
 * (reusing the previous feed's locations when available), folds the filters over the data and
 * records build mappings. A semaphore created already locked is released after the first refresh,
 * successful or not.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.OfflineModeManager
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.platform.logging.withAppendedLogPrefix
import com.jetbrains.toolbox.platform.tools.BuildMapper
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.tools.model.FeedSource
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger
import kotlin.time.TimeSource

internal class RemoteApplications(
    private val feedFilterManager: FeedFilterManager,
    private val feedFilterProviders: Iterable<FeedFilterProvider>,
    private val feedLocationProvider: FeedLocationProvider,
    private val capabilities: Capabilities,
    private val linkUpdater: LinkUpdater,
    private val applicationFeedDownloader: FeedDownloader,
    private val buildMapper: BuildMapper,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val settingsManager: SettingsManager,
    private val offlineModeManager: OfflineModeManager,
    private val fileSystem: FileSystem
) : ApplicationsRefreshStep, RemoteApplicationsAccess {
    override val refreshStepId = ApplicationsRefreshStepId.FEED
    /**
     * Runs preloadFeedFromResources synchronously during construction, so remoteFeed holds a value
     * before any refresh has run.
     */
    private val myRemoteFeed = MutableStateFlow<RemoteFeed?>(preloadFeedFromResources())
    override val remoteFeed: StateFlow<RemoteFeed?> = myRemoteFeed.asStateFlow()
    /**
     * One permit, already taken at creation, so acquirers suspend until releaseFeedLoadLock runs
     * at the end of the first updateRemoteFeed.
     */
    private val myFirstFeedLoadLock = Semaphore(1, 1)

    /**
     * Adapts updateRemoteFeed to the refresh-step contract, turning any failure into a failed
     * Result.
     */
    override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> = try {
        updateRemoteFeed(reason)
        Result.success(Unit)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a failed
        // step.
        throw e
    } catch (t: Throwable) {
        Result.failure(t)
    }

    override suspend fun updateRemoteFeed(reason: ModelUpdateReason?) {
        // The settings and offline flag are read once, so changes made during the refresh apply
        // only to the next one.
        val internal = settingsManager.settings.value.internal
        val offlineMode = offlineModeManager.isOfflineMode
        val previousFeed = myRemoteFeed.value
        // The flow reads null while the refresh runs; previousFeed is kept so a failure can
        // restore it.
        myRemoteFeed.value = null
        val result = try { withAppendedLogPrefix(
            "Feed refresh (${internal.toolFeedSource}, offline_mode: $offlineMode)"
        ) {
            // Offline mode takes precedence over every feed source setting.
            if (offlineMode) loadOfflineFeedInternal()
            else when {
                // A custom feed chosen in the internal settings replaces the configured feeds, in builds that allow
                // changing the feed source; local feed files are otherwise read in offline mode.
                !Build.allowChangingFeedSource -> loadRemoteFeedInternal(internal.toolFeedSource, reason)
                // Reached only when changing the feed source is allowed; FILE with a null path, or
                // URL with a null URL, falls through to the remote branch.
                internal.toolFeedSource == ToolFeedSource.FILE && internal.toolFeedFilePath != null ->
                    loadCustomFeedFromFile(internal.toolFeedFilePath.toPath())
                internal.toolFeedSource == ToolFeedSource.URL && internal.toolFeedUrl != null ->
                    loadCustomFeedFromRemote(URI(internal.toolFeedUrl))
                else -> loadRemoteFeedInternal(internal.toolFeedSource, reason)
            }
        } } catch (t: Throwable) {
            // On any failure, including cancellation, the old feed is restored and the lock still
            // released before rethrowing.
            myRemoteFeed.value = previousFeed
            releaseFeedLoadLock()
            throw t
        }
        // A null block result is published as an empty feed rather than left as null.
        myRemoteFeed.value = result ?: RemoteFeed.empty()
        releaseFeedLoadLock()
    }

    /** Check if this feed is empty(methods return empty Map or List) */
    private fun isEmpty(m: RemoteFeed) =
        m.feedItems.isEmpty() && m.patches.isEmpty() && m.services.isEmpty() && m.poUrls.isEmpty() && m.enterprisePluginHashes.isEmpty()


    /**
     * Merges all offline feed files into one feed marked as offline; enterprise plugin hashes and
     * used feeds are always empty.
     */
    internal fun loadOfflineFeedInternal(): RemoteFeed {
        Logger.debug("Started fetching applications feeds: offline")

        // Holds only the files that parsed to a non-empty feed; an exception escaping any single
        // file load drops all of them.
        val emptyFeeds: List<RemoteFeed> = try {
            offlineModeManager.state.value?.feedFiles
                ?.map { loadCustomFeedFromFile(it) }
                ?.filterNot { isEmpty(it) }
                .orEmpty()
        } catch (e: Exception) {
            Logger.warn(e, "Failed to load one of the feed files")
            emptyList()
        }

        // Also guarantees that reduce below runs on a non-empty list.
        if (emptyFeeds.isEmpty()) return RemoteFeed.empty(FeedSource.Offline)

        return RemoteFeed(
            feedItems = emptyFeeds.flatMap { it.feedItems },
            patches = emptyFeeds.flatMap { it.patches },
            services = emptyFeeds.flatMap { it.services },
            poUrls = emptyFeeds.map { it.poUrls }.reduce { result, nextData -> result + nextData },
            source = FeedSource.Offline,
            enterprisePluginHashes = emptyMap(),
            usedFeeds = emptyList()
        )
    }

    /**
     * Downloads a single custom URL; URI.toURL throws for a non-absolute URI, which
     * updateRemoteFeed handles by restoring the previous feed.
     */
    internal suspend fun loadCustomFeedFromRemote(feedUri: URI): RemoteFeed {
        val feedUrl = feedUri.toURL().toString()
        val feed = applicationFeedDownloader.updateFeeds(listOf(FeedLocation(feedUrl)))

        // Enterprise plugin hashes are not part of this emptiness check and are never copied into
        // the result.
        if (feed.feedItems.isEmpty() && feed.patchItems.isEmpty() && feed.services.isEmpty() && feed.poUrls.isEmpty()) {
            Logger.error { "Unable to load custom feed from $feedUri, it's empty" }
            return RemoteFeed.empty(FeedSource.CustomUrl(feedUri.toString()))
        }

        return RemoteFeed(feed.feedItems, feed.patchItems, feed.services, feed.poUrls, FeedSource.CustomUrl(feedUri.toString()), emptyMap(), emptyList())
    }

    /**
     * Missing files, unsupported extensions and parse errors all yield an empty feed tagged with
     * the file path instead of throwing.
     */
    internal fun loadCustomFeedFromFile(feed: Path): RemoteFeed {
        val feedFile = feed.takeIf { feed.toFile().exists() }
        if (feedFile == null) {
            Logger.error { "Unable to load custom feed from file: $feed, file doesn't exist" }
            return RemoteFeed.empty(FeedSource.CustomFile(feed.toString()))
        }
        Logger.info { "Loading from $feedFile" }

        return try {
            val parsedFeed = fileSystem.source(feedFile).buffer().use { source ->
                if (feedFile.extensionWithoutDot == "feed") {
                    val feedParser = buildFeedParser()
                    feedParser.parse(source.inputStream())
                } else if (feedFile.extensionWithoutDot == "signed") {
                    applicationFeedJSONLoader.parse(feed.toString(), source.inputStream())
                } else throw IllegalStateException("Feed files other that .feed or .feed.xz.signed are not supported")
            }

            Logger.info { "File has been loaded and parsed: (feedItems = ${parsedFeed.feedItems.size}, patches = ${parsedFeed.patches.size},  poUrls = ${parsedFeed.poUrls.size},  source = ${feedFile},  enterprisePluginHashes = empty)" }
            RemoteFeed(parsedFeed.feedItems, parsedFeed.patches, parsedFeed.services, parsedFeed.poUrls, FeedSource.CustomFile(feedFile.toString()), emptyMap(), emptyList())
        } catch (t: Exception) {
            Logger.error(t, "Unable to load custom feed from $feed")
            RemoteFeed.empty(FeedSource.CustomFile(feed.toString()))
        }
    }

    /**
     * Configures parsing shared by the bundled and .feed paths: items whose package type is
     * Unknown are dropped, and locations and included feeds are rewritten through linkUpdater.
     */
    private fun buildFeedParser() = JsonFeedParser {
        capabilities = this@RemoteApplications.capabilities
        osFilter = ::matchesCurrentOs
        feedFilter = { item -> item.`package`.type != ApplicationPackageType.Unknown }
        locationMapper = linkUpdater::updateLocation
        feedMapper = linkUpdater::updateFeed
    }

    /**
     * Preload a feed from a bundled resource.
     */
    private fun preloadFeedFromResources(): RemoteFeed {
        // Timing is only used for the debug log lines.
        val start = TimeSource.Monotonic.markNow()
        fun logFn() = start.elapsedNow().inWholeMilliseconds

        Logger.debug { "Starting preloading bundled feed (${logFn()} ms from start)" }

        try {
            val feedParser = buildFeedParser()
            val feedLocation = feedLocationProvider.feedFromResources()
            val feed = feedLocation.let { resource ->
                this@RemoteApplications.javaClass.getResourceAsStream(resource)
                    ?: error("Failed to load bundled feed: '$resource' resource not found")
            }.let {
                it.use { stream ->
                    try {
                        feedParser.parse(stream)
                    } catch (t: Throwable) {
                        Logger.debug(t) { "Failed to parse JSON document. ${t.message}" }
                        throw Exception("Failed to parse JSON. ${t.message}", t)
                    }
                }
            }

            Logger.debug { "Parsed feed from ${feedLocation}: feed generation time: ${feed.feedGenerationTime}, includes: ${feed.includedFeeds.size}, items: ${feed.feedItems.size}, services: ${feed.services.size}, patches: ${feed.patches.size}" }

            Logger.debug { "Finished parsing bundled feed (${logFn()} ms from start)" }
            // Each provider may contribute a filter for the preloaded feed; with none, every
            // bundled item is kept.
            val feedFilters: List<FeedFilter> = feedFilterProviders.mapNotNull { it.getFeedFilterForPreloadedFeed() }
            // Filters apply in sequence and an item survives only if every filter's allowedTools
            // matches it; a filter whose allowedTools is null removes all items.
            val feedItems = feedFilters.fold(feed.feedItems) { feeds, filter ->
                feeds.filter { filter.allowedTools?.matches(it.toolId, it.build) == true }
            }
            val (fromTbe, tbHost) = areFromIdes(feedFilters)

            val result = RemoteFeed(
                feedItems,
                emptyList(),
                feed.services,
                feed.poUrls,
                if (fromTbe) FeedSource.EmbeddedIdes(tbHost ?: "unknown") else FeedSource.Embedded,
                emptyMap(),
                emptyList()
            )

            Logger.debug { "Finished preloading bundled feed (${logFn()} ms from start)" }

            return result
        } catch (t: Throwable) {
            Logger.error(t, "Unable to load bundled feed (${logFn()} ms from start)")
            // Any failure, including a missing resource, yields an empty feed with an Undefined
            // source so construction still succeeds.
            return RemoteFeed(emptyList(), emptyList(), emptyList(), emptyMap(), FeedSource.Undefined, emptyMap(), emptyList())
        }
    }

    /**
     * For a given list of filters, finds the first one that has the "fromTbe" property set to true.
     * @param feedFilters list of filters to check
     * @return whether such a filter exists, along with the host of its first feed URL.
     */
    private fun areFromIdes(feedFilters: List<FeedFilter>): Pair<Boolean, String?> {
        val tbeFeedFilter = feedFilters.find { it.fromTbe }
        val tbHost = tbeFeedFilter?.feeds?.firstOrNull()?.url?.let(::URI)?.host
        return (tbeFeedFilter != null) to tbHost
    }

    private fun releaseFeedLoadLock() {
        // Checking first avoids releasing on later refreshes; the catch covers a concurrent
        // release between the check and the call, which makes release throw.
        if (myFirstFeedLoadLock.availablePermits == 0) {
            try {
                myFirstFeedLoadLock.release()
            } catch (_: IllegalStateException) {
            }
        }
    }

    /**
     * Builds, per toolId, the pairs of build and ordinalBuild; items without ordinalBuild are
     * skipped and tools left with no pairs are omitted, e.g. builds 1 (ordinal 10) and 2 (none)
     * give only [BuildMapping(1, 10)].
     */
    private fun mapBuildNumbers(remoteFeed: RemoteFeed) {
        buildMapper.setMapping(remoteFeed.feedItems
            .groupBy { it.toolId }
            .mapValues {
                it.value.mapNotNull { feedItem ->
                    feedItem.ordinalBuild?.let { ordinalBuild ->
                        BuildMapper.BuildMapping(feedItem.build, ordinalBuild)
                    }
                }
            }
            .filterValues { it.isNotEmpty() })
    }

    private suspend fun downloadFeedData(reason: ModelUpdateReason?): Triple<List<FeedFilter>, List<FeedLocation>, ApplicationFeedDownloaderResult> {
        // The speculative branch runs only when the currently published feed lists used feed
        // locations.
        val usedFeeds = myRemoteFeed.value?.usedFeeds
        if (!usedFeeds.isNullOrEmpty()) {
            // Download the previously used locations while the actual locations are being resolved,
            // then fetch whatever locations were not covered by the previous ones.
            Logger.debug { "Speculatively re-using ${usedFeeds.size} previous feed locations" }
            return coroutineScope {
                // Downloading the previous locations overlaps with resolving filters and
                // locations, which may call providers.
                val downloadAsync = async { applicationFeedDownloader.downloadFeeds(usedFeeds, forceApply = true) }
                val feedsAsync = async {
                    val filters: List<FeedFilter> = feedFilterProviders.mapNotNull { it.getFeedFilter() }
                    // Filters' own feed lists take precedence; the provider's locations for this
                    // reason are used when nullIfEmpty yields null.
                    val locations: List<FeedLocation> = filters.mapNotNull { it.feeds }.nullIfEmpty?.flatten() ?: feedLocationProvider.feeds(reason)
                    filters to locations
                }
                // awaitAll fails as soon as either task fails, instead of waiting for the other
                // first.
                listOf(downloadAsync, feedsAsync).awaitAll()

                val downloaded = downloadAsync.await()
                val (feedFilters, actualFeeds) = feedsAsync.await()
                val actualFeedsFilter = actualFeeds.toSet()

                // add missed data
                val parseResults = ArrayList(downloaded.parseResults)
                var success = downloaded.success
                val downloadedLocations = parseResults.map { it.originalLocation }.toSet()
                // Only locations absent from both the previous list and the downloaded results are
                // fetched, e.g. previous {A, B} and actual {B, C} fetch only C.
                val additionalLocations = actualFeedsFilter.filter { it !in downloadedLocations && it !in usedFeeds }
                if (additionalLocations.isNotEmpty()) {
                    Logger.debug { "Must download feeds from additional locations: [${additionalLocations.joinToString()}]" }
                    val fetched = applicationFeedDownloader.downloadFeeds(additionalLocations, forceApply = true)
                    // Success means either batch succeeded.
                    success = success || fetched.success
                    parseResults.addAll(fetched.parseResults)
                }

                // Results for locations no longer in the actual list, like A in the example above,
                // are discarded.
                val filteredParseResults = parseResults.filter { actualFeedsFilter.contains(it.originalLocation) }
                val result = ApplicationFeedDownloaderResult.Factory.create(success, filteredParseResults)

                Triple(feedFilters, actualFeeds, result)
            }
        }

        val feedFilters: List<FeedFilter> = feedFilterProviders.mapNotNull { it.getFeedFilter() }
        val feeds: List<FeedLocation> = feedFilters.mapNotNull { it.feeds }.nullIfEmpty?.flatten() ?: feedLocationProvider.feeds(reason)
        val downloaded = applicationFeedDownloader.updateFeeds(feeds, forceApply = true)
        return Triple(feedFilters, feeds, downloaded)
    }

    private suspend fun loadRemoteFeedInternal(
        toolFeedSource: ToolFeedSource,
        reason: ModelUpdateReason?
    ): RemoteFeed {
        Logger.debug("Started fetching applications feeds: remote")

        // feeds is the resolved location list and is stored as usedFeeds in the returned feed for
        // the next refresh.
        val (feedFilters, feeds, downloaded) = downloadFeedData(reason)

        val isEmptyDownloadResult = downloaded.feedItems.isEmpty() && downloaded.patchItems.isEmpty() && downloaded.services.isEmpty()
        // An empty location list is logged and processed as is, producing a feed with no
        // downloaded content.
        if (feeds.isEmpty()) {
            Logger.info("Continuing with empty feed locations list")
        } else if (!downloaded.success || isEmptyDownloadResult) {
            Logger.warn("Feed update return an empty result, not updating current feed items")
            errorResult("Downloaded feed were empty")
        }

        // apply filtering
        val data = feedFilters.fold(downloaded) { feedData, filter ->
            feedFilterManager.filter(feedData, filter)
        }

        val updatedFeed = data.feedItems
        val feedServices = data.services
        val patches = data.patchItems
        val enterprisePluginHashes = data.enterprisePluginHashes

        val (fromTbe, tbHtml) = areFromIdes(feedFilters)

        // fromTbe wins over the settings; sources other than production or staging, such as FILE
        // with no path, map to Undefined.
        val feedSource = when {
            fromTbe -> FeedSource.Ides(tbHtml ?: "unknown")
            toolFeedSource == ToolFeedSource.PRODUCTION -> FeedSource.Production
            toolFeedSource == ToolFeedSource.STAGING -> FeedSource.Staging
            else -> FeedSource.Undefined
        }

        Logger.info("Feed update (source=$feedSource) finished, found: ${updatedFeed.size} items, ${patches.size} patches")

        val result = RemoteFeed(updatedFeed, patches, feedServices, data.poUrls, feedSource, enterprisePluginHashes, feeds)
        // Build mappings are updated only on this remote path, not for offline, custom or bundled
        // feeds.
        mapBuildNumbers(result)
        return result
    }
}
