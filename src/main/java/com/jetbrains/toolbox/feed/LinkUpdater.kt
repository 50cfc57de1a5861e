package com.jetbrains.toolbox.feed

/**
 * Rewrites feed and download links whose start matches one of [replacements] (prefix to new
 * prefix), such as a download host moved to another address.
 */
class LinkUpdater(private val replacements: Map<String, String> = emptyMap()) {
    fun updateIfNeeded(location: FeedLocation): FeedLocation = location.copy(url = update(location.url))

    fun updateIfNeeded(item: RemoteFeedItem): RemoteFeedItem =
        item.copy(`package` = item.`package`.copy(url = update(item.`package`.url)))

    fun updateLocation(location: FeedLocation): FeedLocation = updateIfNeeded(location)

    fun updateFeed(item: RemoteFeedItem): RemoteFeedItem = updateIfNeeded(item)

    private fun update(url: String): String =
        replacements.entries.firstOrNull { url.startsWith(it.key) }?.let { it.value + url.removePrefix(it.key) } ?: url
}
