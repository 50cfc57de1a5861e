package com.jetbrains.toolbox.feed

/**
 * Narrows or replaces the feeds, as an organisation's server or an environment file asks.
 */
interface FeedFilterProvider {
    suspend fun getFeedFilter(): FeedFilter?

    /**
     * The filter for the feed bundled with the program, known before any download.
     */
    fun getFeedFilterForPreloadedFeed(): FeedFilter?
}

/**
 * Applies a [FeedFilter] to downloaded feeds.
 */
interface FeedFilterManager {
    suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult, feedFilter: FeedFilter): ApplicationFeedDownloaderResult
}
