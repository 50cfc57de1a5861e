/*
 * Gives the generic enterprise cache manager FeedFilter values, passing it the supplied cache
 * manager; the class adds no members of its own.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.manager.CacheManager
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseFeedFilterProviderCache(cacheManager: CacheManager<FeedFilter>) :
  EnterpriseCacheManager<FeedFilter>(cacheManager)
