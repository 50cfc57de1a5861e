package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.tools.PluginId

/**
 * One downloaded feed and the location it came from.
 */
data class FeedParseResult(val originalLocation: FeedLocation, val feed: FeedV1Json)

/**
 * The feeds downloaded in one refresh, merged; [success] is false when a location could not be
 * loaded.
 */
data class ApplicationFeedDownloaderResult(
    val success: Boolean,
    val parseResults: List<FeedParseResult>,
    val feedItems: List<RemoteFeedItem>,
    val patchItems: List<RemotePatchItem>,
    val services: List<Service>,
    val poUrls: Map<String, String>,
    val enterprisePluginHashes: Map<PluginId, Set<String>>,
) {
    object Factory {
        fun create(success: Boolean, parseResults: List<FeedParseResult>): ApplicationFeedDownloaderResult {
            val feeds = parseResults.map { it.feed }
            return ApplicationFeedDownloaderResult(
                success,
                parseResults,
                feeds.flatMap { it.feedItems },
                feeds.flatMap { it.patches },
                feeds.flatMap { it.services },
                feeds.fold(emptyMap()) { acc, feed -> acc + feed.poUrls },
                feeds.fold(emptyMap()) { acc, feed ->
                    acc + feed.enterprisePluginHashes.mapValues { (id, hashes) -> acc[id].orEmpty() + hashes }
                },
            )
        }
    }
}
