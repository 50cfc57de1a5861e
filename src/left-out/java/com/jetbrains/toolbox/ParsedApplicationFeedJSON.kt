/*
 * Groups one feed's generation time (kept as a string), included feed locations, items, services,
 * patches and properties into one read-only value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

/**
 * As a data class, it bases equals, hashCode, toString and copy on all six constructor properties.
 */
data class ParsedApplicationFeedJSON(
  val feedGenerationTime: String,
  val includedFeeds: List<FeedLocation>,
  val feedItems: List<RemoteFeedItem>,
  val services: List<ServiceInfo>,
  val patches: List<RemotePatchItem>,
  val properties: FeedProperties
)
