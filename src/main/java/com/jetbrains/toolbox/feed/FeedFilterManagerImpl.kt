/*
 * Narrows a downloaded feed result to the items its filter permits. An item is kept only if it
 * matches the allowed tool filter, when one is set, and does not match the disallowed one, tested
 * by tool id and build.
 */
package com.jetbrains.toolbox.feed

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class FeedFilterManagerImpl : FeedFilterManager {

  override suspend fun filter(
    updateFeeds: ApplicationFeedDownloaderResult,
    feedFilter: FeedFilter,
  ): ApplicationFeedDownloaderResult {
    var feedItems = updateFeeds.feedItems.asSequence()

    val allowedTools = feedFilter.allowedTools
    // A null allow-list means every item passes this step, while the disallow step is skipped when
    // its filter is empty.
    if (allowedTools != null) {
      feedItems = feedItems.filter { matches(it, allowedTools) }
    }
    val disallowedTools = feedFilter.disallowedTools
    if (!disallowedTools.isEmpty()) {
      feedItems = feedItems.filterNot { matches(it, disallowedTools) }
    }

    return updateFeeds.copy(feedItems = feedItems.toList())
  }

  private fun matches(item: RemoteFeedItem, toolFilter: ToolFilter): Boolean {
    return toolFilter.matches(item.toolId, item.build)
  }
}
