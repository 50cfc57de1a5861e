/*
 * Exposes the feed's items, services, plugins and patches as lists.
 */
package com.jetbrains.toolbox.feed


interface FeedV1MainData {
  val feedItems: List<RemoteFeedItem>
  val services: List<Service>
  val plugins: List<Plugin>
  val patches: List<RemotePatchItem>
}
