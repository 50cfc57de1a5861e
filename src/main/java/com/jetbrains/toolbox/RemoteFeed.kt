package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.FeedSource

/**
 * The feed the program works from: the items of all feeds after filtering, where they came from,
 * and the locations they were downloaded from ([usedFeeds], tried first at the next refresh).
 */
data class RemoteFeed(
    val feedItems: List<RemoteFeedItem>,
    val patches: List<RemotePatchItem>,
    val services: List<Service>,
    val poUrls: Map<String, String>,
    val source: FeedSource,
    val enterprisePluginHashes: Map<PluginId, Set<String>>,
    val usedFeeds: List<FeedLocation>,
) {
    companion object {
        fun empty(source: FeedSource = FeedSource.Undefined): RemoteFeed =
            RemoteFeed(emptyList(), emptyList(), emptyList(), emptyMap(), source, emptyMap(), emptyList())
    }
}
