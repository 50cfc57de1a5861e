package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.FeedSource

/**
 * Although services is private, it still counts toward equals, hashCode, toString and copy, so two
 * feeds differing only in services are unequal.
 */
data class FeedV2WithSource(
  val tools: Collection<Tool>,
  private val services: Collection<Service>,
  val source: FeedSource,
  /**
   * A map of 'plugin ID' -> 'set of hashes' for enterprise plugins.
   */
  val enterprisePluginHashes: Map<PluginId, Set<String>>,
)
