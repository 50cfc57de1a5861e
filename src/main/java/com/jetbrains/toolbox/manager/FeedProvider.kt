package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow

/**
 * The current feed as tools, versions and builds; null while it loads.
 */
interface FeedProvider {
  val feed: StateFlow<FeedV2WithSource?>
}
